package io.dordedor.dordedor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import io.dordedor.dordedor.utils.DatabaseHelper;
import io.dordedor.dordedor.utils.QueryResultsDao;
import io.dordedor.dordedor.utils.RequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives FCM data messages whose JSON payload names an "intent" that selects the handler. Local
 * query state lives in the "queries" table, keyed by queryId, and item rows live in the "results"
 * table.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = this;
        final String logTag = "firebase-messaging";
        Log.d(logTag, "onMessageReceived: Message from " + remoteMessage.getFrom());
        // Only the keys are logged: a "send-secret" message carries the client secret.
        Log.d(logTag, "onMessageReceived: Content keys: " + remoteMessage.getData().keySet());
        // The data map's string values are copied as they are; nested JSON stays a string.
        JSONObject message = new JSONObject(remoteMessage.getData());
        // A missing "intent" is only logged here. The getString call below then throws
        // JSONException, and that is caught, so nothing further happens.
        if (!message.has("intent")) {
            Log.e(logTag, "onMessageReceived: Message has no intent: " + message.toString());
        }
        try {
            String intent = message.getString("intent");
            // Intents not listed here fall through without action. The message is ignored.
            switch (intent) {
                case "verify-query":
                    verifyQuery(context, message, intent);
                    break;

                case "notify-new-results":
                    addNewResults(context, message, intent);
                    break;

                case "notify-expired":
                    markQueryExpired(context, message, intent);
                    break;

                case "send-secret":
                    updateSecret(context, message);
                    break;

                case "notify-paused":
                    pauseQueries(context, message, intent);
                    break;

                case "notify-no-searches":
                    sendNoSearchesNotification(context);
                    break;

                case "promotion":
                    showPromotionNotification(context, message);
                    break;
            }
            // When the intent is "verify-query", verifyQuery runs a second time here with the same
            // data. The update and the UI broadcast are therefore repeated.
            if (intent.equals("verify-query")) {
                verifyQuery(context, message, intent);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a new registration token is issued. The token goes to the backend through
     * RequestManager. The stored "uid" is taken from FirebaseInstanceId rather than from the token
     * argument.
     */
    @Override
    public void onNewToken(String token) {
        Context context = getApplicationContext();
        RequestManager.getInstance(context).updateRegistrationToken(this, token);

        // Obtain shared preferences so we can store the uid
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = preferences.edit();

        String uid = FirebaseInstanceId.getInstance().getId();

        preferenceEditor.putString("uid", uid);
        Log.d("FirebaseIdService", "onTokenRefresh: Registered, saving uid as " + uid);
        // apply() already queues the write asynchronously. commit() then writes synchronously, so
        // the same edit is persisted twice.
        preferenceEditor.apply();
        preferenceEditor.commit();
    }

    // This function updates the user's new client secret
    // received from the backend server
    private void updateSecret(Context context, JSONObject message) {
        // Any failure is only logged. In that case the login screen gets no "clientSecret"
        // broadcast and keeps waiting.
        try {
            // Get the new client secret
            String secret = message.getString("secret");
            Log.i("firebase-messaging", "updateSecret: New client secret received");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("clientSecret", secret);
            editor.apply();
            editor.commit();
            Log.d("firebase-messaging", "Received client secret!");

            // Send a broadcast to the login screen that the operation succeeded
            Intent broadcastIntent = new Intent("clientSecret");
            broadcastIntent.putExtra("success", true);
            context.sendBroadcast(broadcastIntent);
        }
        catch (Exception e) {
            Log.e("firebase-messaging", "updateSecret: Error updating secret");
            e.printStackTrace();
        }
    }

    /**
     * Pause the queries listed in the message:
     * - Set them as paused in the local database
     * - Broadcast a UI update for each of them
     * - Show a notification that queries were paused
     */
    private void pauseQueries(Context context, JSONObject message, String intentRecv) {
        final String logTag = "firebase-messaging";

        try {
            Log.i(logTag, "pauseQueries: Pausing queries automatically");
            // "queries" holds a JSON array encoded as a string, not a nested array. That is why it
            // is parsed a second time here.
            JSONArray queries = new JSONArray(message.getString("queries"));
            SQLiteDatabase dbWriter = new DatabaseHelper(context).getWritableDatabase();

            for (int i = 0; i < queries.length(); i++) {
                int queryId = queries.getInt(i);

                ContentValues cv = new ContentValues();
                Log.i(logTag, "pauseQueries: " + queryId);
                cv.put("status", "paused");
                // queryId comes from getInt, so only an integer is concatenated into the where
                // clause. An id with no matching row updates nothing and raises no error.
                dbWriter.update("queries", cv, "queryId=" + queryId, null);
                sendUpdateQueryUiBroadcast(context, queryId, intentRecv);
            }
            dbWriter.close();

            // FLAG_ACTIVITY_CLEAR_TASK discards any existing task, so tapping the notification
            // opens MainActivity on a fresh stack.
            Intent dordeDorMainIntent = new Intent(this, MainActivity.class);
            // PendingIntent, create MainActivity when user taps on the notification
            dordeDorMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent mainActivityPIntent = PendingIntent.getActivity(this, 0, dordeDorMainIntent, 0);

            // Build the app notification
            String CHANNEL_ID = getString(R.string.dordedor_notification_channel);

            NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle("Queries paused")
                    .setContentText("Some queries were paused automatically.")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(mainActivityPIntent)
                    .setAutoCancel(true);

            // Send the notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // The fixed id 9999 means each pause notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(9999, mBuilder.build());
        }
        catch (JSONException e) {
            e.printStackTrace();
            // The log text names verifyQuery and "expired", but these handlers belong to
            // pauseQueries.
            Log.e(logTag, "verifyQuery: Received message with missing field");
        } catch (Exception e) {
            Log.e(logTag, "Exception while setting query as expired (Query deleted on client?)");
        }
    }

    /**
     * Mark a query as expired.
     */
    private void markQueryExpired(Context context, JSONObject message, String intentRecv) {
        final String logTag = "firebase-messaging";

        try {
            // A missing or non-integer "qid" goes to the JSONException branch, and the database is
            // never opened.
            int queryId = message.getInt("qid");

            SQLiteDatabase dbWriter = new DatabaseHelper(context).getWritableDatabase();
            // Update the database entry to the given status, and notify the UI
            ContentValues cv = new ContentValues();
            cv.put("status", "expired");
            dbWriter.update("queries", cv, "queryId=" + queryId, null);
            sendUpdateQueryUiBroadcast(context, queryId, intentRecv);
            dbWriter.close();
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, "verifyQuery: Received message with missing field");
        } catch (Exception e) {
            Log.e(logTag, "Exception while setting query as expired (Query deleted on client?)");
        }
    }

    /**
     * Store the status and rate of a query as reported by the backend server.
     * */
    private void verifyQuery(Context context, JSONObject message, String intentRecv) {
        final String logTag = "firebase-messaging";
        String status;
        int queryId;
        double rate;

        // Parse the query result received by the backend server
        // Catch any malformatted queries and return from the entire method in that case
        try {
            status = message.getString("status");
            queryId = message.getInt("qid");
            rate = 0.0;
            // An "error-ebay" status carries no "rate" field, so the stored rate is 0.0. Any other
            // status without a rate aborts the whole update.
            if (!status.equals("error-ebay"))
                rate = message.getDouble("rate");
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.e(logTag, "verifyQuery: Received message with missing field");
            return;
        }

        // Update this query entry in the local database
        SQLiteDatabase dbWriter = new DatabaseHelper(this).getWritableDatabase();

        // Update the database entry to the given status, and notify the UI
        ContentValues cv = new ContentValues();
        cv.put("status", status);
        cv.put("rate", rate);
        dbWriter.update("queries", cv, "queryId=" + queryId, null);
        dbWriter.close();
        sendUpdateQueryUiBroadcast(context, queryId, intentRecv);
        Log.d(logTag, "verifyQuery: Updated status of query " + queryId + " to " + status);
    }

    /**
     * Add the item to the local SQLite database.
     * @param context Context used for the requests and the broadcast
     * @param message The message received by the FCM server, should hold a 'qid' field
     *                and a 'results' field. Note this may contain multiple items.
     * @param intentRecv Type of intent received with the message
     */
    private void addNewResults(Context context, JSONObject message, String intentRecv) {
        // This runs in two phases. The first updates the query counter and posts notifications.
        // The second inserts the result rows. Both share the one writable database, which is
        // closed at the end.
        SQLiteDatabase dbWriter;
        int queryId = 0;
        JSONArray newResults = null;

        dbWriter = new DatabaseHelper(this).getWritableDatabase();

        try {
            queryId = message.getInt("qid");

            // Correctness check - we should have something in the queries
            // table for this query
            String queryName = "";
            Cursor queryData = QueryResultsDao.getQuery(dbWriter, queryId);
            // A count of 0 means the query was deleted on this device. The server is told to stop
            // sending results for it, and nothing is stored.
            int matched = queryData.getCount();

            Log.d("firebase-messaging", "addNewResults: Matched " + matched + " queries");

            if (matched == 0) {
                // Notify the server that the app should not receive any more new results for this query
                RequestManager.getInstance(context).deleteQuery(queryId);
                Log.e("firebase-messaging", "addNewResults: QID from 'new results' message matches no QID");
                // Nothing is stored or broadcast, so the handles are released before returning.
                queryData.close();
                dbWriter.close();
                return;
            }
            else {
                // Grab the name of the query
                queryData.moveToFirst();
                int queryTitleCol = queryData.getColumnIndex("keywords");
                queryName = queryData.getString(queryTitleCol);
            }

            // Extract the new list of results to be added
            String results = message.getString("results");
            newResults = new JSONArray(results);

            // Update the number of new results for this query

            Log.d("firebase-messaging", "addNewResults: Received new results, parsing...");

            int prevNumNewResults = queryData.getInt(queryData.getColumnIndex("numNewResults"));
            queryData.close();
            // numNewResults accumulates across messages. For example, 2 unseen results plus a
            // message carrying 3 results gives 5.
            int numNewResults = prevNumNewResults + newResults.length();
            ContentValues cv = new ContentValues();
            cv.put("numNewResults", numNewResults);
            String[] query = new String[]{String.valueOf(queryId)};

            dbWriter.beginTransaction();
            dbWriter.update("queries", cv, "queryId=?", query);
            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();

            String msg;
            // numNewResults is at least prevNumNewResults. The "1 new result" text also appears
            // when a message carries an empty results array.
            if (numNewResults > 1) {
                msg = String.valueOf(numNewResults) + " new results";
            }
            else {
                msg = "1 new result";
            }

            // Set the notification channel depending on the desired muted state
            String CHANNEL_ID;
            // The per-query mute is expressed only as the "muted" status. Choosing the silent
            // channel is what suppresses sound, because sound is controlled by the channel.
            if (isQueryMuted(context, queryId, dbWriter)) {
                // Notifications for this query should not play sounds
                CHANNEL_ID = getString(R.string.dordedor_notification_channel_silent);
            }
            else {
                // Notifications for this query should play sounds as normal
                CHANNEL_ID = getString(R.string.dordedor_notification_channel);
            }

            Intent intent = new Intent(this, ResultsActivity.class);
            intent.putExtra("queryId", queryId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(queryName)
                    .setContentText(msg)
                    .setAutoCancel(true)
                    .setGroup("dordedor-group-notification");

            // Create an explicit intent for an Activity in your app
            PendingIntent resultPendingIntent = TaskStackBuilder.create(this)
                    .addParentStack(ResultsActivity.class)
                    .addNextIntent(intent)
                    .getPendingIntent(queryId, PendingIntent.FLAG_ONE_SHOT);

            builder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // The query ID allows updating the notification later on.
            notificationManager.notify(queryId, builder.build());

            // Now we place the summary notification
            numNewResults = QueryResultsDao.getTotalNewResults(dbWriter);
            String title;
            int mId = 0;
            if (numNewResults <= 1)
                title = "1" + " new result";
            else
                title = String.valueOf(numNewResults) + " new results";

            // This is the group summary for "dordedor-group-notification". It reuses the channel
            // chosen for this query, so a muted query also silences the summary.
            NotificationCompat.Builder groupNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(title)
                    .setNumber(numNewResults)
                    .setAutoCancel(true)
                    .setGroup("dordedor-group-notification")
                    .setGroupSummary(true);

            Intent resultActivityIntent = new Intent(this, ResultsActivity.class);

            PendingIntent notificationPendingIntent = TaskStackBuilder.create(this)
                    .addParentStack(ResultsActivity.class)
                    .addNextIntent(resultActivityIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            groupNotification.setContentIntent(notificationPendingIntent);
            notificationManager.notify(mId, groupNotification.build());
        }  catch (Exception e) {
            e.printStackTrace();
        }

        // Rows are inserted even when the notification phase above failed after newResults was
        // parsed.
        try {
            dbWriter.beginTransaction();
            // Insert new results
            for (int i = 0; i < newResults.length(); i++) {
                JSONObject result = newResults.getJSONObject(i);

                Log.d("firebase-messaging", "addNewResults: Parsing new result...");

                // Grab all of the relevant item columns
                String itemId = result.getString("itemId");
                String imageUrl = result.getString("imageURL");
                String itemUrl = result.getString("viewItemURL");
                String title = result.getString("title");
                JSONObject listingInfoObject = result.getJSONObject("listingInfo");
                String listingInfo = listingInfoObject.toString();
                String sellingStatus = result.getJSONObject("sellingStatus").toString();
                String endTimeString = listingInfoObject.getString("endTime");
                String timeItemFoundString = result.getString("foundTime");

                Log.d("firebase-messaging", "addNewResults: ItemID: " + itemId);

                ContentValues cv = new ContentValues();
                cv.put("query", queryId);
                cv.put("itemTitle", title);
                // itemId must parse as a long. A NumberFormatException lands in the generic catch,
                // and the rest of the batch is skipped.
                cv.put("itemId", Long.parseLong(itemId));
                cv.put("imageUrl", imageUrl);
                cv.put("itemUrl", itemUrl);
                cv.put("listingInfo", listingInfo);
                cv.put("sellingStatus", sellingStatus);
                cv.put("endTimestamp", endTimeString);
                cv.put("foundTimestamp", timeItemFoundString);

                // Throw an exception so we will know if the transaction failed
                dbWriter.insertOrThrow("results", null, cv);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            Log.e("firebase-messaging", "addNewResults: Received message with missing field");
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("firebase-messaging", "Exception while processing new results");
        }
        finally {
            // setTransactionSuccessful runs even after an exception, so whatever was inserted
            // before the failure is committed.
            dbWriter.setTransactionSuccessful();
            dbWriter.endTransaction();
            dbWriter.close();
            // Tell listeners that the results changed, so the UI can update.
            sendUpdateQueryUiBroadcast(context, queryId, "update-ui");
            Log.d("firebase-messaging", "addNewResults: Result(s) added to database!");
        }
    }

    /**
     * Assumes a row exists for qid. An empty cursor makes moveToFirst return false, and the
     * getString call that follows would then throw. Here the caller has already confirmed the row
     * exists.
     */
    private boolean isQueryMuted(Context context, int qid, SQLiteDatabase dbReader) {
        // Check if we have enabled silent notifications for this query
        Cursor result = dbReader.query("queries", null, "queryId=?", new String[]{ String.valueOf(qid) }, null, null, null);
        result.moveToFirst();
        boolean isMuted = result.getString(result.getColumnIndex("status")).equals("muted");
        result.close();
        return isMuted;
    }

    /**
     * Notify the user that there are no active searches
     * @param context context
     */
    private void sendNoSearchesNotification(Context context) {
        Intent intent = new Intent(context, EditQueryActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with flags 0 is the same key used by pauseQueries and the promotion, so
        // these PendingIntents can match an existing one.
        PendingIntent editQueryPIntent = PendingIntent.getActivity(context, 0, intent, 0);
        String CHANNEL_ID = getString(R.string.dordedor_notification_channel);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle("Get started with dordeDor")
                        .setContentText("You have no active searches. Start finding the best deals on eBay today!");
        NotificationCompat.BigTextStyle contents = new NotificationCompat.BigTextStyle();
        contents.bigText("You have no active searches. Start finding the best deals on eBay today!");
        notificationBuilder.setStyle(contents);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setContentIntent(editQueryPIntent);
        notificationBuilder.setAutoCancel(true);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(context);

        // Fixed id 8888 keeps at most one "no searches" notification on screen.
        notificationManager.notify(8888, notificationBuilder.build());
    }

    // Tells the main activity that we should update its UI
    private void sendUpdateQueryUiBroadcast(Context context, int queryId, String intentType) {
        // Only certain kinds of updates make sense here
        if (
                intentType.equals("notify-expired") ||
                        intentType.equals("notify-new-results") ||
                        intentType.equals("verify-query") ||
                        intentType.equals("notify-paused")) {
            // Turn into an update-ui broadcast as in all of these cases the UI can respond in the same way.
            intentType = "update-ui";
        }
        Intent intent = new Intent(intentType);

        // Keys to intent
        // A query ID, associated with whatever update was made to the query list
        final String QUERYID = "qid";

        intent.putExtra(QUERYID, queryId);
        // FLAG_ACTIVITY_NEW_TASK only affects activity starts. It has no effect on how a broadcast
        // is delivered.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Log.d("firebase-messaging", "sendUpdateQueryUiBroadcast: Sending UI update broadcast");
        Log.d("firebase-messaging", "Intent type: " + intentType);

        context.sendBroadcast(intent);
    }

    /**
     * Display a notification with promotion copy. The message sent to this client via FCM may
     * specify a title, title content, and activity reference for the PendingIntent.
     * @param context A context to use for the notification.
     * @param msg The message sent via FCM.
     */
    private void showPromotionNotification(Context context, JSONObject msg) {
        // "title", "content" and "activity" are all required. If any is missing, no notification
        // is shown and the error is only logged.
        try {
            Intent intent = new Intent(context, MainActivity.class);

            String title = msg.getString("title");
            String content = msg.getString("content");
            String activityRef = msg.getString("activity");

            // An unknown activity reference falls back to the MainActivity intent created above.
            switch(activityRef) {
                case "main":
                    intent = new Intent(context, MainActivity.class);
                    break;
                case "editQuery":
                    intent = new Intent(context, EditQueryActivity.class);
                    break;
                case "subscribe":
                    intent = new Intent(context, SubscribeActivity.class);
                    break;
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent promotionPIntent = PendingIntent.getActivity(context, 0, intent, 0);
            String CHANNEL_ID = getString(R.string.dordedor_notification_channel);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setContentTitle(title)
                            .setContentText(content);
            NotificationCompat.BigTextStyle contents = new NotificationCompat.BigTextStyle();
            contents.bigText(content);
            notificationBuilder.setStyle(contents);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            notificationBuilder.setContentIntent(promotionPIntent);
            notificationBuilder.setAutoCancel(true);

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(context);

            // Fixed id 7777 means each new promotion replaces the previous one.
            notificationManager.notify(7777, notificationBuilder.build());
        }
        catch (JSONException e) {
            Log.e("firebase-messaging", "promotion: ", e);
        }
    }
}
