/*
 * Feeds data maps to FirebaseMessagingService through LoginActivityTest.push and checks the
 * effects. The effects checked are rows in the queries and results tables, posted notifications,
 * broadcasts, and requests seen by the backend. Before each test, two queries are inserted: 7,
 * active, with one new result, and 8, muted, with none. The database handle stays open across the
 * test so the helpers can read back columns and result counts, and it is closed afterwards.
 */
package io.dordedor.dordedor;

import static io.dordedor.dordedor.LoginActivityTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import io.dordedor.dordedor.utils.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingServiceTest extends BackendTestBase {
    private SQLiteDatabase db;
    private ShadowNotificationManager notifications;

    @Before
    public void storeQueries() {
        db = new DatabaseHelper(context).getWritableDatabase();
        // Each array holds queryId, keywords, status and numNewResults, in that order.
        for (Object[] query : new Object[][]{{7, "lego castle", "active", 1}, {8, "road bike", "muted", 0}}) {
            ContentValues row = new ContentValues();
            row.put("queryId", (Integer) query[0]);
            row.put("keywords", (String) query[1]);
            row.put("status", (String) query[2]);
            row.put("numNewResults", (Integer) query[3]);
            db.insert("queries", null, row);
        }
        notifications = shadowOf((NotificationManager) context.getSystemService(NotificationManager.class));
    }

    @After
    public void closeDatabase() {
        db.close();
    }

    /**
     * Arguments alternate key and value; an odd count makes the last key read past the end and
     * throw.
     */
    private static Map<String, String> message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * The column name is concatenated into the SQL, so only fixed column names are passed here.
     */
    private String column(String column, int queryId) {
        return DatabaseUtils.stringForQuery(db, "SELECT " + column + " FROM queries WHERE queryId = ?",
                new String[]{String.valueOf(queryId)});
    }

    private long results(int queryId) {
        return DatabaseUtils.queryNumEntries(db, "results", "query = ?", new String[]{String.valueOf(queryId)});
    }

    /**
     * The last digit of foundTime is the id's first character, so ids with different first digits
     * get distinct times: 1001 gives :01 and 2002 gives :02.
     */
    private static String listing(String itemId) {
        return "{\"itemId\":\"" + itemId + "\",\"imageURL\":\"https://img.example/" + itemId + ".jpg\","
                + "\"viewItemURL\":\"https://item.example/" + itemId + "\",\"title\":\"Item " + itemId + "\","
                + "\"listingInfo\":{\"endTime\":\"2026-12-30T10:00:00.000Z\"},"
                + "\"sellingStatus\":{\"currentPrice\":\"10.0\"},\"foundTime\":\"2026-12-18T10:00:0" + itemId.charAt(0) + "Z\"}";
    }

    @Test
    public void verifyQueryStoresStatusAndRateAndUpdatesTheUi() {
        // The rate is read back as text, and the last broadcast must be update-ui carrying the
        // same qid.
        push(message("intent", "verify-query", "qid", "7", "status", "active", "rate", "0.5"));

        assertEquals("0.5", column("rate", 7));
        List<Intent> broadcasts = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("update-ui", last.getAction());
        assertEquals(7, last.getIntExtra("qid", -1));
    }

    @Test
    public void newResultsAreStoredCountedAndNotified() {
        push(message("intent", "notify-new-results", "qid", "7",
                "results", "[" + listing("1001") + "," + listing("2002") + "]"));

        assertEquals(2, results(7));
        // The stored count of 1 plus the two new listings gives 3, and that total appears in the
        // notification text.
        assertEquals("3", column("numNewResults", 7));
        Notification notification = notifications.getNotification(7);
        assertEquals("lego castle", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 new results", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.dordedor_notification_channel), notification.getChannelId());
        // Besides the per-query notification under id 7, a group summary is posted under id 0.
        Notification summary = notifications.getNotification(0);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(ResultsActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(7, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("queryId", -1));
    }

    @Test
    public void resultsOfAMutedQueryComeSilently() {
        push(message("intent", "notify-new-results", "qid", "8", "results", "[" + listing("3003") + "]"));

        assertEquals(1, results(8));
        // A count of 0 plus one listing gives the singular wording, and the muted status sends it
        // to the silent channel.
        assertEquals("1 new result", notifications.getNotification(8).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(context.getString(R.string.dordedor_notification_channel_silent),
                notifications.getNotification(8).getChannelId());
    }

    @Test
    public void resultsOfAnUnknownQueryAreRefused() throws Exception {
        // Query 99 has no row, so nothing is stored and no notification is posted. A deleteQuery
        // request for it is sent instead, and it arrives asynchronously, hence the wait.
        push(message("intent", "notify-new-results", "qid", "99", "results", "[" + listing("4004") + "]"));

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "results"));
        waitFor(() -> backend.received("deleteQuery").size() == 1);
        assertEquals(99, backend.received("deleteQuery").get(0).getInt("queryId"));
        assertNull(notifications.getNotification(99));
    }

    @Test
    public void expiredAndPausedQueriesChangeStatus() {
        push(message("intent", "notify-expired", "qid", "7"));
        assertEquals("expired", column("status", 7));

        // Here the ids come as a JSON array under queries, not as qid, and the paused notice uses
        // id 9999.
        push(message("intent", "notify-paused", "queries", "[8]"));
        assertEquals("paused", column("status", 8));
        assertEquals("Queries paused", notifications.getNotification(9999).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void promotionsOpenTheActivityTheyName() {
        // The activity value subscribe maps to SubscribeActivity, and the promotion is posted
        // under id 7777.
        push(message("intent", "promotion", "title", "Half price", "content", "This week only", "activity", "subscribe"));

        Notification promotion = notifications.getNotification(7777);
        assertEquals("Half price", promotion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(SubscribeActivity.class.getName(),
                shadowOf(promotion.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aMessageWithoutIntentChangesNothing() {
        // Without an intent key the message is ignored even though it carries qid and status.
        push(message("qid", "7", "status", "expired"));

        assertEquals("active", column("status", 7));
        assertEquals(0, notifications.size());
    }
}
