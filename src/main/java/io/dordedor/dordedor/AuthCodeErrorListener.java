/*
 * Handles a failed registration request from the login screen by logging the error, hiding the
 * login progress bar and showing a long toast with the server-error message.
 */
package io.dordedor.dordedor;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A failed device registration request.
 */
public class AuthCodeErrorListener implements Response.ErrorListener {
    private final LoginActivity loginActivity;
    private final Context context;

    public AuthCodeErrorListener(LoginActivity loginActivity, Context context) {
        this.loginActivity = loginActivity;
        this.context = context;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("Login", "Registration request failed", error);
        // The progress bar is hidden before the toast so the screen stops showing work in
        // progress. AuthCodeResponseListener also sends non-success replies through this method.
        loginActivity.hideProgressBar();
        Toast.makeText(context, R.string.auth_server_error, Toast.LENGTH_LONG).show();
    }
}
