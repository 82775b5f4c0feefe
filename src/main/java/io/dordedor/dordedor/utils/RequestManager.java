/*
 * Keeps one Volley request queue for the app, created lazily from the application context by
 * getInstance. It offers three one-way backend calls: active hours, a new registration token and a
 * query deletion. Each builds a JSON body with a requestType. post then stamps the body with the
 * current time in seconds, Base64-encodes it with RequestEncoder and queues an ApiRequest to the
 * API url from resources; replies and errors are only logged. The queue's HTTP stack swaps the
 * backend prefix for a stored backendUrl.
 */
package io.dordedor.dordedor.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import io.dordedor.dordedor.R;

/**
 * Holds the app's one Volley queue and sends the backend the requests that need no reply.
 * Requests for https://backend.example go to the "backendUrl" setting when one is stored.
 */
public class RequestManager {
    private static final String BACKEND = "https://backend.example";
    /**
     * Created once, under the class lock in getInstance.
     */
    private static RequestManager instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // The preference is read per request, so a changed backendUrl applies to the next
                // request. With backendUrl stored, the backend prefix followed by a path becomes
                // backendUrl followed by the same path; other urls pass through unchanged.
                String backendUrl = PreferenceManager.getDefaultSharedPreferences(RequestManager.this.context)
                        .getString("backendUrl", null);
                if (backendUrl != null && originalUrl.startsWith(BACKEND)) {
                    return backendUrl + originalUrl.substring(BACKEND.length());
                }
                return originalUrl;
            }
        }));
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the singleton does not hold the first caller's
            // activity.
            instance = new RequestManager(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /** Sends the stored active hours (hour * 100 + minute, 800 when unset) and the time zone. */
    public void sendActiveHours() {
        JSONObject body = new JSONObject();
        try {
            body.put("requestType", "setActiveHours");
            // A stored time of 9:30 goes out as 930.
            body.put("activeHours", PreferenceManager.getDefaultSharedPreferences(context)
                    .getInt("pref_active_hours", 800));
            // Time zone IDs are region names such as Europe/Paris, not offsets.
            body.put("timeZone", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            Log.e("RequestManager", "sendActiveHours: ", e);
        }
        post(body);
    }

    /** Sends the new registration token, then tells a waiting login screen to register again. */
    public void updateRegistrationToken(Context context, String token) {
        JSONObject body = new JSONObject();
        try {
            body.put("requestType", "updateRegistrationToken");
            body.put("registrationToken", token);
        } catch (JSONException e) {
            Log.e("RequestManager", "updateRegistrationToken: ", e);
        }
        post(body);
        // The broadcast goes out right after queuing and before the backend answers, so a
        // listening login screen registers again without waiting.
        context.sendBroadcast(new Intent("refreshToken"));
    }

    /** Tells the backend to stop watching a query. */
    public void deleteQuery(int queryId) {
        JSONObject body = new JSONObject();
        try {
            body.put("requestType", "deleteQuery");
            body.put("queryId", queryId);
        } catch (JSONException e) {
            Log.e("RequestManager", "deleteQuery: ", e);
        }
        post(body);
    }

    private void post(JSONObject body) {
        try {
            // Seconds, not milliseconds: 12345 ms since the epoch becomes 12.
            body.put("timestamp", System.currentTimeMillis() / 1000L);
        } catch (JSONException e) {
            Log.e("RequestManager", "post: ", e);
        }
        // Read before encoding and kept final so both callbacks can name the request in their
        // logs.
        final String requestType = body.optString("requestType");
        requestQueue.add(new ApiRequest(context, context.getString(R.string.dordedor_backend_api_url),
                RequestEncoder.encode(body), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RequestManager", requestType + ": " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("RequestManager", requestType + " failed", error);
            }
        }));
    }
}
