/*
 * Sends a JSON body by POST through Volley and adds two headers, uid and clientSecret, read from
 * the default shared preferences each time the headers are built.
 */
package io.dordedor.dordedor.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON POST to the backend that carries the stored "uid" and "clientSecret" as headers.
 */
public class ApiRequest extends JsonObjectRequest {
    private final Context context;

    public ApiRequest(Context context, String url, JSONObject body,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, body, listener, errorListener);
        // Only the application context is kept, so a queued request does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public Map<String, String> getHeaders() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, String> headers = new HashMap<>();
        // A missing preference becomes the given default rather than null, so neither header is
        // left out.
        headers.put("uid", preferences.getString("uid", ""));
        headers.put("clientSecret", preferences.getString("clientSecret", ""));
        return headers;
    }
}
