package io.dordedor.dordedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuggestionBoxActivityTest extends BackendTestBase {

    /**
     * Types the text, clicks send and checks that the button is disabled during the request. Once
     * the button is enabled again, the reply has been handled.
     */
    private SuggestionBoxActivity send(String feedback) throws Exception {
        SuggestionBoxActivity activity = Robolectric.buildActivity(SuggestionBoxActivity.class).setup().get();
        activity.feedbackInput.setText(feedback);
        activity.sendButton.performClick();
        assertFalse(activity.sendButton.isEnabled());
        waitFor(() -> activity.sendButton.isEnabled());
        return activity;
    }

    @Test
    public void sendsFeedback() throws Exception {
        prefs.edit().putString("uid", "user-1").commit();
        send("Great app");

        assertEquals("Great app", backend.received("sendFeedback").get(0).getString("feedback"));
        assertEquals(context.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsRefusedByTheBackend() throws Exception {
        prefs.edit().putString("uid", "user-1").commit();
        send("");

        assertEquals(context.getString(R.string.could_not_send_feedback), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSendCanBeRetried() throws Exception {
        prefs.edit().putString("uid", "user-1").commit();
        backend.failing = true;
        SuggestionBoxActivity activity = send("Great app");

        // Shows the server error toast and hides the progress bar again, so the user can resend.
        assertEquals(context.getString(R.string.auth_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.progressBar.getVisibility());
    }

    @Test
    public void withoutAUserTheLoginOpensAndTheFeedbackStillGoes() throws Exception {
        // With no uid in prefs, login is started, yet the feedback still reaches the backend.
        SuggestionBoxActivity activity = send("Hello");

        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Hello", backend.received("sendFeedback").get(0).getString("feedback"));
    }

    @Test
    public void losingTheNetworkDisablesSending() {
        SuggestionBoxActivity activity = Robolectric.buildActivity(SuggestionBoxActivity.class).setup().get();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Clears the active network, then sends the connectivity broadcast and idles the main
        // looper so the activity's receiver runs.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.sendButton.isEnabled());
    }
}
