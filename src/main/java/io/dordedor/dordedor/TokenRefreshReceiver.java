package io.dordedor.dordedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Moves the login screen on: "clientSecret" finishes the login, "refreshToken" registers the
 * device again with the new token.
 */
public class TokenRefreshReceiver extends BroadcastReceiver {
    private final LoginActivity loginActivity;

    public TokenRefreshReceiver(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("clientSecret".equals(intent.getAction())) {
            loginActivity.finishLoginAndGoToMain();
        } else if ("refreshToken".equals(intent.getAction())) {
            loginActivity.registerDevice(context);
        }
    }
}
