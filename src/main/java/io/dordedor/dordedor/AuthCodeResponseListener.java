package io.dordedor.dordedor;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * The backend's reply to the device registration. The client secret itself arrives later as a
 * push message, so a successful reply is only logged.
 */
public class AuthCodeResponseListener implements Response.Listener<JSONObject> {
    private final LoginActivity loginActivity;
    private final Context context;

    public AuthCodeResponseListener(LoginActivity loginActivity, Context context) {
        this.loginActivity = loginActivity;
        this.context = context;
    }

    @Override
    public void onResponse(JSONObject response) {
        if ("success".equals(response.optString("result"))) {
            Log.i("Login", "Device registered, waiting for the client secret");
        } else {
            new AuthCodeErrorListener(loginActivity, context).onErrorResponse(new VolleyError(response.toString()));
        }
    }
}
