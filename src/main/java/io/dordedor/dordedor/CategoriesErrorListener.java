/*
 * Handles a failed category request by logging it, re-enabling the edit form's category controls
 * and submit button, hiding the category progress bar and showing the server-error toast. Its
 * static endLoading is also called by CategoriesResponseListener once a reply has been handled.
 */
package io.dordedor.dordedor;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A failed category request: the controls that getCategories disabled work again.
 */
public class CategoriesErrorListener implements Response.ErrorListener {
    private final EditQueryActivity activity;

    public CategoriesErrorListener(EditQueryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(EditQueryActivity.TAG, "getCategories failed", error);
        endLoading(activity);
        Toast.makeText(activity, R.string.auth_server_error, Toast.LENGTH_LONG).show();
    }

    /** Undoes what getCategories did while the categories loaded. */
    static void endLoading(EditQueryActivity activity) {
        activity.categorySpinner.setEnabled(true);
        activity.categoryUpButton.setEnabled(true);
        activity.addRefinementsButton.setEnabled(true);
        activity.submitButton.setEnabled(true);
        // GONE rather than INVISIBLE, so the bar also gives back its layout space.
        activity.categoryProgressBar.setVisibility(View.GONE);
    }
}
