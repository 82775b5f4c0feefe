/*
 * Registers this device with the backend server and then moves on to the next screen. onCreate
 * registers a receiver for the "refreshToken" and "clientSecret" broadcasts. When a messaging
 * token already exists, it posts the device's uid, token and time zone right away. "clientSecret"
 * is the action the messaging service broadcasts after it stores a new secret.
 * finishLoginAndGoToMain reads that stored secret and opens the next screen. The receiver stays
 * registered from onCreate until onDestroy.
 */
package io.dordedor.dordedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import io.dordedor.dordedor.utils.RequestManager;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private ProgressBar progressBar;

    private BroadcastReceiver tokenRefreshReceiver;

    // Prevents the login activity from being skipped
    @Override
    public void onBackPressed () {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        tokenRefreshReceiver = new TokenRefreshReceiver(this);

        // Prepare an intent filter to determine what kind of broadcasts this class will receive
        IntentFilter tokenRefreshFilter = new IntentFilter();
        tokenRefreshFilter.addAction("refreshToken");
        tokenRefreshFilter.addAction("clientSecret");

        // The receiver is registered before any request is sent, so a secret broadcast that
        // arrives soon after registration is not missed.
        registerReceiver(tokenRefreshReceiver, tokenRefreshFilter);

        progressBar = findViewById(R.id.login_progress_bar);

        // Registering only works once a registration token is available.
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            // We can register
            registerDevice(this);
        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        // This pairs with the registration in onCreate; a receiver left registered after the
        // activity is destroyed would leak it.
        unregisterReceiver(tokenRefreshReceiver);
    }


    final void finishLoginAndGoToMain() {
        try {
            // The empty default stands for "no secret stored yet"; only whether a secret is
            // present is logged, never its value.
            String secret = PreferenceManager.getDefaultSharedPreferences(this).getString("clientSecret", "");
            Log.i("Login", "Secret: " + (secret.isEmpty() ? "missing" : "received"));
            // finish removes this activity, so going back from the next screen does not return to
            // login.
            finish();

            Intent mainIntent = new Intent(this, MainActivity.class);
            // A "firstOpen" extra on the intent that launched this activity sends the user to
            // EditQueryActivity instead of MainActivity.
            if (getIntent().hasExtra("firstOpen"))
                mainIntent = new Intent(this, EditQueryActivity.class);

            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }
        catch (Exception e) {
            Log.e("Login", "finishLoginAndGoToMain: ", e);
        }
    }

    public void registerDevice(Context context) {
        RequestQueue queue = RequestManager.getInstance(this).getRequestQueue();
        final String authCodeURL = context.getString(R.string.dordedor_backend_authcode_url);

        Map<String, String> params = new HashMap<String, String>();
        final String uid = FirebaseInstanceId.getInstance().getId();
        final String registrationToken = FirebaseInstanceId.getInstance().getToken();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor preferenceEditor = preferences.edit();

        // The uid is saved under the same "uid" key that the messaging service writes when the
        // token changes.
        preferenceEditor.putString("uid", uid);
        preferenceEditor.apply();
        preferenceEditor.commit();

        params.put("uid", uid);
        // Firebase Cloud Messaging, to deliver notifications
        params.put("registrationToken", registrationToken);
        // This is the device's time zone ID, for example "America/New_York", sent alongside the
        // uid and token.
        params.put("timeZone", TimeZone.getDefault().getID());

        final JSONObject postData = new JSONObject(params);

        // Send a request to the backend server
        Request<JSONObject> postRequest = new JsonObjectRequest(Request.Method.POST, authCodeURL, postData,
                new AuthCodeResponseListener(this, context), new AuthCodeErrorListener(this, context));

        int initialTimeoutMs = 2500;
        postRequest.setShouldCache(true);
        // Volley grows each timeout by the multiplier: 2500 ms, then 2500 + 3750 = 6250 ms, then
        // 15625 ms, for up to five retries after the first attempt.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(initialTimeoutMs, 5, 1.5f));

        queue.add(postRequest);
    }

    public void hideProgressBar() {
        // INVISIBLE hides the bar but keeps its space in the layout, so the surrounding views do
        // not shift.
        progressBar.setVisibility(View.INVISIBLE);
    }
}
