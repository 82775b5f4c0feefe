/*
 * Lets the user type feedback and send it to the backend through an encoded ApiRequest. A tap on
 * the send button starts the request, shows the progress bar and disables the button. Both the
 * response listener and the error listener restore the button and bar, so this screen has one send
 * in flight at a time. The decoded reply's "result" field picks which toast is shown. A
 * SuggestionBoxReceiver for connectivity changes is registered while the activity is resumed and
 * unregistered when it pauses.
 */
package io.dordedor.dordedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import io.dordedor.dordedor.utils.ApiRequest;
import io.dordedor.dordedor.utils.RequestEncoder;
import io.dordedor.dordedor.utils.RequestManager;

public class SuggestionBoxActivity extends AppCompatActivity implements View.OnClickListener {
    Context context;
    EditText feedbackInput;
    Button sendButton;
    BroadcastReceiver networkReceiver;
    ProgressBar progressBar;

    /**
     * Checks for a stored uid first; with none it opens LoginActivity, but the method goes on to
     * build and send the request.
     */
    public void sendFeedback(String feedbackBody) {
        Log.d(EditQueryActivity.TAG, "sendFeedback: Sending feedback!");
        JSONObject feedbackRequestBody = new JSONObject();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String userKey = prefs.getString("uid", "none");
            if (userKey.equals("none")) {
                Intent loginIntent = new Intent(context, LoginActivity.class);
                // NO_HISTORY keeps the login screen off the back stack once the user leaves it;
                // SINGLE_TOP reuses it if it is already on top.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(loginIntent);
            }
        } catch (Exception e) {
            Log.e(EditQueryActivity.TAG, "sendFeedback: " + e.getMessage());
            Toast.makeText(context, "No user session detected. Try logging in again", Toast.LENGTH_LONG).show();
            // Only an exception from reading preferences or starting the login screen stops the
            // send, and it returns before any request is built.
            return;
        }
        try {
            feedbackRequestBody.put("requestType", "sendFeedback");
            feedbackRequestBody.put("feedback", feedbackBody);
            // Unix time in seconds.
            feedbackRequestBody.put("timestamp", System.currentTimeMillis() / 1000L);
        } catch (JSONException jsonException) {
            Log.e(EditQueryActivity.TAG, "sendFeedback: Could not parse JSON");
        }
        String authApiUrl = context.getString(R.string.dordedor_backend_api_url);
        // The body is encoded before sending, and the reply is decoded the same way below.
        JSONObject encodedPayload = RequestEncoder.encode(feedbackRequestBody);

        Request<JSONObject> feedbackRequest =
                new ApiRequest(context, authApiUrl, encodedPayload, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(EditQueryActivity.TAG, "onResponse: Received feedback API response!");
                        List<Integer> sharedKey = new ArrayList<>();

                        try {
                            String feedbackResponseString = RequestEncoder.decode(response, sharedKey);
                            JSONObject feedbackResponse = new JSONObject(feedbackResponseString);
                            String feedbackStatus = feedbackResponse.getString("result");
                            // Any result other than "success" counts as a failed send.
                            if (feedbackStatus.equals("success")) {
                                Toast.makeText(context, getString(R.string.feedback_sent), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(context, getString(R.string.could_not_send_feedback), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Log.e(EditQueryActivity.TAG, "onResponse: Error reading feedback response");
                            Toast.makeText(context, getString(R.string.auth_server_error), Toast.LENGTH_LONG).show();
                        }
                        // Runs after a success and after a parse failure alike, undoing what
                        // onClick set.
                        sendButton.setEnabled(true);
                        progressBar.setVisibility(View.INVISIBLE);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(EditQueryActivity.TAG, "Could not get login API response");
                        Toast.makeText(context, getString(R.string.auth_server_error), Toast.LENGTH_LONG).show();
                        sendButton.setEnabled(true);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });

        feedbackRequest.setRetryPolicy(new DefaultRetryPolicy(5000,
                10,
                1.2f));
        feedbackRequest.setShouldCache(true);

        RequestManager.getInstance(context).getRequestQueue().add(feedbackRequest);
        RequestManager.getInstance(context).getRequestQueue().start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_send_feedback:
                // Disabling after the call is enough, because Volley delivers responses on the
                // main thread, so no listener can run before this handler returns.
                sendFeedback(feedbackInput.getText().toString());
                progressBar.setVisibility(View.VISIBLE);
                sendButton.setEnabled(false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_suggestion_box);

        feedbackInput = findViewById(R.id.et_feedback_form);
        sendButton = findViewById(R.id.bt_send_feedback);
        sendButton.setOnClickListener(this);
        progressBar = findViewById(R.id.pb_feedback);

        context = this;

        networkReceiver = new SuggestionBoxReceiver(this);

        Toolbar toolbar = findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so it receives connectivity broadcasts only
        // while the screen is in front; each register must pair with one unregister, because
        // unregistering a receiver that is not registered throws.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkReceiver);
    }
}
