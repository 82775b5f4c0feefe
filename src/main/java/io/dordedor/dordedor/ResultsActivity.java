/*
 * Shows stored search results in a RecyclerView backed by a ResultsAdapter that reads a local
 * SQLite database. The results are either for one query, named by a "queryId" extra, or for all
 * queries. On open it posts a view-tracking JSON to the server and zeroes the matching rows'
 * numNewResults counters in the "queries" table; for a single query it also cancels that query's
 * notification. The database field is shared with the show-more button: onCreate uses a readable
 * handle and closes it, onResume replaces it with a writable one that onClick passes to the
 * adapter, and onPause closes it again. onNewIntent repeats the single-query path on its own
 * short-lived handle.
 */
package io.dordedor.dordedor;

import android.app.NotificationManager;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import io.dordedor.dordedor.utils.RequestManager;
import io.dordedor.dordedor.utils.ResultsAdapter;
import io.dordedor.dordedor.utils.DatabaseHelper;

public class ResultsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Handle the show-more button loads through; it is open only between onResume and onPause.
     */
    private SQLiteDatabase database;
    private RecyclerView resultsList;
    private ResultsAdapter resultsAdapter;
    private Button showMoreButton;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_show_more:
                // Uses the field handle, which onResume has opened by the time the screen is in
                // front and taking clicks.
                resultsAdapter.loadMoreResults(database);
                // Once the adapter reports nothing left to load, the button is hidden, so the last
                // page leaves no button that does nothing.
                if (!resultsAdapter.hasMoreResults()) showMoreButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        resultsList = findViewById(R.id.rv_results);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        resultsList.setLayoutManager(layoutManager);
        // A fixed size lets the list skip relayout when items change; nested scrolling is off so
        // the list does not scroll on its own inside a scrolling parent.
        resultsList.setHasFixedSize(true);
        resultsList.setNestedScrollingEnabled(false);

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        database = dbHelper.getReadableDatabase();
        if (getIntent().hasExtra("queryId")) {
            // Build JSON for the view request to server
            JSONObject trackingPayload = new JSONObject();
            // -1 is returned only if the extra has another type, since hasExtra was checked just
            // above.
            int queryId = getIntent().getIntExtra("queryId", -1);
            Log.d("results-activity", "onCreate: Intent had extras! Loading query results for qid" + queryId);

            try {
                // The server gets "none" as uid when no id is stored; the response is ignored and
                // failures are only logged, so tracking never holds up showing results.
                trackingPayload.put("uid", PreferenceManager.getDefaultSharedPreferences(this).getString("uid", "none"));
                trackingPayload.put("qid", queryId);
                JsonObjectRequest viewTrackingRequest =
                        new JsonObjectRequest("https://backend.example/viewed-results", trackingPayload, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Ignore
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("results-activity", "Error sending view tracing data: ", error);
                            }
                        });
                // Adding the request to the request queue
                RequestManager.getInstance(this).getRequestQueue().add(viewTrackingRequest);
            } catch (JSONException e) {
                Log.e("results-activity", "onCreate: Exception sending view info", e);
            }

            // The four-argument constructor limits the adapter to this one query's results.
            resultsAdapter = new ResultsAdapter(this, database, resultsList, queryId);
            ContentValues values = new ContentValues();
            values.put("numNewResults", 0);
            String selection = "queryId=?";
            String[] selectionArgs = {String.valueOf(queryId)};
            // Zeroes the unread counter of just this query; for example, queryId 7 updates only
            // the row where queryId=7.
            database.update("queries", values, selection, selectionArgs);

            // Clear any notification for this query
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels the notification whose id equals the query id; if none is showing this does
            // nothing.
            notificationManager.cancel(queryId);
        } else {
            try {
                JSONObject trackingPayload = new JSONObject();
                trackingPayload.put("uid", PreferenceManager.getDefaultSharedPreferences(this).getString("uid", "none"));
                // The literal "all" in qid marks a view of every query's results rather than one
                // id.
                trackingPayload.put("qid", "all");

                JsonObjectRequest viewTrackingRequest =
                        new JsonObjectRequest("https://backend.example/viewed-results", trackingPayload, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Ignore
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("results-activity", "Error sending result viewing info", error);
                            }
                        });
                // Adding the request to the request queue
                RequestManager.getInstance(this).getRequestQueue().add(viewTrackingRequest);
            } catch (JSONException e) {
                Log.e("results-activity", "onCreate: Exception sending view info", e);
            }

            resultsAdapter = new ResultsAdapter(this, database, resultsList);
            ContentValues values = new ContentValues();
            values.put("numNewResults", 0);
            // Resets every query that has unseen results; rows already at 0 are left out of the
            // update.
            String selection = "numNewResults!=?";
            String[] selectionArgs = {"0"};
            database.update("queries", values, selection, selectionArgs);
        }
        resultsList.setAdapter(resultsAdapter);
        Log.d("results-activity", "onCreate: Number of results: " + resultsAdapter.getItemCount());
        // Closed once the adapter is attached and the counters are written; onResume, which runs
        // after onCreate, opens the writable handle that later clicks use.
        database.close();

        showMoreButton = findViewById(R.id.bt_show_more);
        // The button keeps its layout visibility unless the adapter has more to load.
        if (resultsAdapter.hasMoreResults())
            showMoreButton.setVisibility(View.VISIBLE);
        showMoreButton.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("queryId")) {
            // With no queryId extra the current list stays as it is; otherwise the adapter is
            // replaced so the list shows the newly requested query.
            int queryId = intent.getIntExtra("queryId", -1);
            Log.d("results-activity", "onNewIntent: Intent had extras! Loading query results for qid " + queryId);
            // A new intent arrives while paused, when the field's handle is closed: this one serves it.
            SQLiteDatabase database = new DatabaseHelper(this).getWritableDatabase();

            resultsAdapter = new ResultsAdapter(this, database, resultsList, queryId);
            resultsList.setAdapter(resultsAdapter);
            resultsAdapter.refreshResults();

            ContentValues values = new ContentValues();
            values.put("numNewResults", 0);
            String selection = "queryId=?";
            String[] selectionArgs = {String.valueOf(queryId)};
            database.update("queries", values, selection, selectionArgs);
            database.close();

            // Clear any notification for this query
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(queryId);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // When the parent would not be in this task, for example after opening from a
                // notification, a fresh back stack with the parent is built; otherwise up returns
                // to the existing parent.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: each handle opened there is closed here.
        database.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        // A new writable handle replaces the field, for the show-more button.
        database = dbHelper.getWritableDatabase();
    }
}
