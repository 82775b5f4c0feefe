package io.dordedor.dordedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import io.dordedor.dordedor.utils.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ResultsActivityTest extends BackendTestBase {

    /**
     * Runs before each test. Results 0 to 24 go to query 7 and 25 to 27 to query 8. Their
     * foundTimestamp minutes run 00 to 27, so a higher index is newer. numNewResults starts at 5
     * for query 7 and 3 for query 8.
     */
    @Before
    public void storeResults() {
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.execSQL("INSERT INTO queries (queryId, keywords, numNewResults) VALUES (7, 'lego', 5), (8, 'bike', 3)");
        for (int i = 0; i < 28; i++) {
            ContentValues row = new ContentValues();
            row.put("query", i < 25 ? 7 : 8);
            row.put("itemTitle", "Item " + i);
            row.put("itemUrl", "https://item.example/" + i);
            row.put("endTimestamp", "2026-12-30T10:00:00Z");
            row.put("foundTimestamp", String.format("2026-12-18T10:%02d:00Z", i));
            db.insert("results", null, row);
        }
        db.close();
    }

    /**
     * Reads numNewResults for one query on a fresh connection and closes it afterwards.
     * longForQuery throws if the query has no row.
     */
    private int newResults(int queryId) {
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        try {
            return (int) DatabaseUtils.longForQuery(db, "SELECT numNewResults FROM queries WHERE queryId = ?",
                    new String[]{String.valueOf(queryId)});
        } finally {
            db.close();
        }
    }

    @Test
    public void showsOneQueryPageByPageAndMarksItSeen() throws Exception {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Posts a notification under id 7, the query id, so the test can check that opening query
        // 7 removes it.
        manager.notify(7, new Notification());

        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class,
                new Intent(context, ResultsActivity.class).putExtra("queryId", 7)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_results);
        View showMore = activity.findViewById(R.id.bt_show_more);

        // With 25 results at 20 per page, the first page has 20 rows and the button is shown. One
        // click adds the remaining 5 rows and hides the button.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, showMore.getVisibility());
        showMore.performClick();
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals(View.GONE, showMore.getVisibility());

        // Only the opened query is reset; query 8 keeps its count of 3.
        assertEquals(0, newResults(7));
        assertEquals(3, newResults(8));
        assertNull(shadowOf(manager).getNotification(7));
        waitFor(() -> backend.received("/viewed-results").size() == 1);
        assertEquals(7, backend.received("/viewed-results").get(0).getInt("qid"));
    }

    @Test
    public void aNotificationTappedWhileOpenShowsItsQuery() {
        ActivityController<ResultsActivity> controller = Robolectric.buildActivity(ResultsActivity.class,
                new Intent(context, ResultsActivity.class).putExtra("queryId", 7)).setup();

        // Pause, newIntent and resume mirror a notification tap while the screen is open. The list
        // then shows query 8's 3 results, and its count is reset.
        controller.pause().newIntent(new Intent(context, ResultsActivity.class).putExtra("queryId", 8)).resume();
        RecyclerView list = controller.get().findViewById(R.id.rv_results);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0, newResults(8));
    }

    @Test
    public void showsAllResultsNewestFirstAndOpensThem() throws Exception {
        // Without a queryId extra, all 28 results are shown, with 20 on the first page. Both
        // counts are reset, and the report sends qid "all".
        ResultsActivity activity = Robolectric.buildActivity(ResultsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_results);

        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals(0, newResults(7));
        assertEquals(0, newResults(8));
        waitFor(() -> backend.received("/viewed-results").size() == 1);
        assertEquals("all", backend.received("/viewed-results").get(0).getString("qid"));

        // Layout creates the view holders. Position 0 is the newest result, item 27, whose URL the
        // ACTION_VIEW intent carries.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://item.example/27", view.getDataString());

        // The home item is handled, and the parent activity is MainActivity.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(MainActivity.class.getName(),
                NavUtils.getParentActivityIntent(activity).getComponent().getClassName());
    }
}
