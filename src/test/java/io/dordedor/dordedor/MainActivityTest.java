/*
 * Robolectric tests of the main screen. Without a stored "clientSecret", as in the first test, a
 * launch starts LoginActivity with a "firstOpen" extra and finishes. With one, the activity lists
 * rows from the queries table and reloads a row when an "update-ui" broadcast arrives. Clicking a
 * row opens EditQueryActivity, and the settings menu opens SettingsActivity. Each test writes
 * directly to the app's SQLite database through DatabaseHelper and to the shared prefs from
 * BackendTestBase, then reads each started intent from the activity's shadow.
 */
package io.dordedor.dordedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import io.dordedor.dordedor.utils.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTestBase {

    /**
     * Inserts one row into the queries table without numNewResults, so each of these rows shows "0
     * new results" in the assertions below.
     */
    private static void insertQuery(SQLiteDatabase db, int queryId, String keywords, String status) {
        ContentValues row = new ContentValues();
        row.put("queryId", queryId);
        row.put("keywords", keywords);
        row.put("status", status);
        db.insert("queries", null, row);
    }

    /**
     * ListView creates child views only during layout, so it is measured and laid out at 1000x2000
     * before getChildAt. The position is a child index, so the row must be on screen. Returns the
     * two standard text views as "title | subtitle".
     */
    private static String rowText(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView text1 = list.getChildAt(position).findViewById(android.R.id.text1);
        TextView text2 = list.getChildAt(position).findViewById(android.R.id.text2);
        return text1.getText() + " | " + text2.getText();
    }

    @Test
    public void launcherSendsAFirstOpenToLogin() {
        // Checks that the launcher entry is MainActivity, then launches with that same intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // getNextStartedActivity takes the next queued started intent, which here is the first one
        // started during setup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("firstOpen"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsQueriesReloadsOnUpdateUiAndOpensThem() {
        // Sets "clientSecret" so that, unlike in the first test, the activity stays open and shows
        // its list.
        prefs.edit().putString("clientSecret", "secret").commit();
        SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        insertQuery(db, 3, "lego castle", "active");
        insertQuery(db, 5, "road bike", "muted");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_queries);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("lego castle | active, 0 new results", rowText(list, 0));
        assertEquals("road bike | muted, 0 new results", rowText(list, 1));

        // Changes the count directly in the database, then sends "update-ui" for query 5. Idling
        // the main looper delivers the broadcast, so the row is reloaded before the check.
        db.execSQL("UPDATE queries SET numNewResults = 4 WHERE queryId = 5");
        db.close();
        context.sendBroadcast(new Intent("update-ui").putExtra("qid", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("road bike | muted, 4 new results", rowText(list, 1));

        // Clicks the second row. The started intent carries 5, the queryId of that row, not its
        // position 1.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditQueryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5, edit.getIntExtra("queryId", -1));
    }

    @Test
    public void settingsMenuOpensSettingsWithItsPreferences() {
        prefs.edit().putString("clientSecret", "secret").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Calls the menu handler directly with a fake item, so no menu needs to be inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Starts SettingsActivity from the intent just received, then looks for its fragment in
        // settings_container.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.settings_container);
        assertNotNull(fragment.findPreference("pref_site"));
        assertNotNull(fragment.findPreference("pref_active_hours"));
    }
}
