/*
 * Shows the saved queries from the local database as a two-line list, and opens the edit screen
 * for a tapped query. onCreate first makes the notification channels. When no client secret is
 * stored, it then forwards to the login screen and finishes; in that case the adapter and database
 * stay null and the lifecycle methods skip their work. While the screen is resumed, an "update-ui"
 * broadcast reloads the list cursor. The menu opens the other screens.
 */
package io.dordedor.dordedor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import io.dordedor.dordedor.utils.DatabaseHelper;

/**
 * The main list: the saved queries with their status and new results. On first open, before a
 * client secret is stored, it hands over to the login screen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Opened in onCreate and closed in onDestroy. It is null when the activity forwarded to the
     * login screen.
     */
    private SQLiteDatabase database;
    private SimpleCursorAdapter queriesAdapter;

    /**
     * Registered only between onResume and onPause, so broadcasts reload the list only while the
     * screen is in front.
     */
    private final BroadcastReceiver updateUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queriesAdapter.changeCursor(loadQueries());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createNotificationChannels();

        // A stored clientSecret marks a finished login. Otherwise firstOpen is passed as true, and
        // finish removes this screen from the back stack.
        if (!PreferenceManager.getDefaultSharedPreferences(this).contains("clientSecret")) {
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.putExtra("firstOpen", true);
            startActivity(loginIntent);
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        database = new DatabaseHelper(this).getReadableDatabase();
        // The cursor starts null and is supplied in onResume. The keywords and details columns
        // fill the two text lines.
        queriesAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"keywords", "details"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView queriesList = findViewById(R.id.lv_queries);
        queriesList.setAdapter(queriesAdapter);
        queriesList.setOnItemClickListener(this);
    }

    private Cursor loadQueries() {
        // SimpleCursorAdapter needs an _id column, so queryId is aliased to it, and that id
        // reaches onItemClick. details joins status and count: a row with status not-verified and
        // 3 new results reads "not-verified, 3 new results".
        return database.rawQuery("SELECT queryId AS _id, keywords, "
                + "status || ', ' || numNewResults || ' new results' AS details FROM queries", null);
    }

    private void createNotificationChannels() {
        // Notification channels exist only from Android 8.0 (API 26), so older versions skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(new NotificationChannel(
                getString(R.string.dordedor_notification_channel),
                getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationChannel silentChannel = new NotificationChannel(
                getString(R.string.dordedor_notification_channel_silent),
                getString(R.string.channel_name_silent), NotificationManager.IMPORTANCE_DEFAULT);
        // Clearing the sound makes the second channel silent while it keeps the same importance.
        silentChannel.setSound(null, null);
        notificationManager.createNotificationChannel(silentChannel);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent editIntent = new Intent(this, EditQueryActivity.class);
        // The row id is the queryId from loadQueries, narrowed to int for the edit screen.
        editIntent.putExtra("queryId", (int) id);
        startActivity(editIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        switch (item.getItemId()) {
            case R.id.action_new_query:
                screen = EditQueryActivity.class;
                break;
            case R.id.action_results:
                screen = ResultsActivity.class;
                break;
            case R.id.action_settings:
                screen = SettingsActivity.class;
                break;
            case R.id.action_subscribe:
                screen = SubscribeActivity.class;
                break;
            case R.id.action_feedback:
                screen = SuggestionBoxActivity.class;
                break;
            case R.id.action_tips:
                screen = TipsActivity.class;
                break;
            case R.id.action_getting_started:
                screen = GettingStartedActivity.class;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // queriesAdapter is null when onCreate forwarded to login, so nothing is loaded or
        // registered then. changeCursor closes the previous cursor.
        if (queriesAdapter != null) {
            queriesAdapter.changeCursor(loadQueries());
            registerReceiver(updateUiReceiver, new IntentFilter("update-ui"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (queriesAdapter != null) {
            // Uses the same null check as onResume, so only a receiver that was registered gets
            // unregistered.
            unregisterReceiver(updateUiReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (database != null) {
            // changeCursor(null) closes the cursor before the database closes, so the adapter is
            // not left reading a closed database.
            queriesAdapter.changeCursor(null);
            database.close();
        }
    }
}
