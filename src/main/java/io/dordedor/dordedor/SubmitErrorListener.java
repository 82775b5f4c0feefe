/*
 * Handles a failed or refused query submission by logging it, re-enabling the cancel and submit
 * buttons, hiding the submit progress bar and showing the server-error toast.
 */
package io.dordedor.dordedor;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A query the backend did not take: the form can be sent again.
 */
public class SubmitErrorListener implements Response.ErrorListener {
    private final EditQueryActivity activity;

    public SubmitErrorListener(EditQueryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(EditQueryActivity.TAG, "submitQuery failed", error);
        // SubmitSuccessListener also calls this for non-success and unparsable replies, so the
        // buttons come back in each failure case.
        activity.cancelButton.setEnabled(true);
        activity.submitButton.setEnabled(true);
        activity.submitProgressBar.setVisibility(View.GONE);
        Toast.makeText(activity, R.string.auth_server_error, Toast.LENGTH_LONG).show();
    }
}
