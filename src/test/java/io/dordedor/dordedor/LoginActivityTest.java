/*
 * Robolectric tests of LoginActivity against the backend. Starting the activity sends a
 * registration to /authcode with the Firebase id, token and time zone. A send-secret push message
 * then stores the client secret, finishes the activity and starts the next one, chosen by the
 * firstOpen extra. A failing backend hides the progress bar and shows an error, and a new token
 * triggers an updateRegistrationToken request followed by a second registration. push is
 * package-visible so FirebaseMessagingServiceTest can reuse it.
 */
package io.dordedor.dordedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends BackendTestBase {

    /**
     * Each call sets up a fresh service instance and hands it one RemoteMessage built from the
     * map.
     */
    static void push(Map<String, String> data) {
        Robolectric.setupService(FirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage("backend", data));
    }

    private LoginActivity startLogin(boolean firstOpen) throws Exception {
        Intent intent = new Intent(context, LoginActivity.class);
        if (firstOpen) {
            intent.putExtra("firstOpen", true);
        }
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Starting the activity registers exactly once, so one /authcode request marks the start
        // as done.
        waitFor(() -> backend.received("/authcode").size() == 1);
        return activity;
    }

    private Intent afterSecret(LoginActivity activity) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("intent", "send-secret");
        data.put("secret", "s3cret");
        push(data);
        // The activity finishes once the secret is handled; the intent it started next is
        // returned.
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void registersAndMovesOnWhenTheSecretArrives() throws Exception {
        LoginActivity activity = startLogin(true);

        JSONObject registration = backend.received("/authcode").get(0);
        assertEquals(FirebaseInstanceId.getInstance().getId(), registration.getString("uid"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.getString("registrationToken"));
        assertEquals(TimeZone.getDefault().getID(), registration.getString("timeZone"));
        // The registered uid is also saved under uid in preferences.
        assertEquals(FirebaseInstanceId.getInstance().getId(), prefs.getString("uid", null));

        Intent next = afterSecret(activity);
        assertEquals("s3cret", prefs.getString("clientSecret", null));
        // The secret may be stored but must not appear in any log message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("s3cret"));
        }
        // With firstOpen the next screen is EditQueryActivity; without it, MainActivity.
        assertEquals(EditQueryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withoutFirstOpenTheSecretLeadsToTheMainList() throws Exception {
        Intent next = afterSecret(startLogin(false));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aFailedRegistrationHidesTheProgressAndSaysSo() throws Exception {
        backend.failing = true;
        // Started without the firstOpen extra and with the backend failing every request.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View progress = activity.findViewById(R.id.login_progress_bar);

        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        assertEquals(context.getString(R.string.auth_server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewTokenReachesTheBackendAndRegistersAgain() throws Exception {
        startLogin(true);

        // The new token is sent through updateRegistrationToken and also causes a second /authcode
        // registration, after which uid is still set.
        Robolectric.setupService(FirebaseMessagingService.class).onNewToken("new-token");

        waitFor(() -> backend.received("updateRegistrationToken").size() == 1);
        assertEquals("new-token", backend.received("updateRegistrationToken").get(0).getString("registrationToken"));
        waitFor(() -> backend.received("/authcode").size() == 2);
        assertTrue(prefs.contains("uid"));
    }
}
