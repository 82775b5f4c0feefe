/*
 * Handles a category reply by decoding the Base64 payload with RequestEncoder and building a new
 * CategoryInfo on the edit activity from it. It then refreshes the category adapter and shows the
 * refinements button only when the category has aspects or a condition. A payload that fails to
 * parse goes to CategoriesErrorListener instead, and both paths end in endLoading.
 */
package io.dordedor.dordedor;

import android.util.Log;
import android.view.View;

import com.android.volley.ParseError;
import com.android.volley.Response;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import io.dordedor.dordedor.utils.RequestEncoder;
import io.dordedor.dordedor.utils.RequestManager;

/**
 * The categories below one category of a site, with the refinements it offers.
 */
public class CategoriesResponseListener implements Response.Listener<JSONObject> {
    private final EditQueryActivity activity;
    private final String siteId;
    private final String categoryId;

    public CategoriesResponseListener(EditQueryActivity activity, String siteId, String categoryId,
                                      RequestManager requestManager) {
        this.activity = activity;
        this.siteId = siteId;
        this.categoryId = categoryId;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // decode gets an empty key list, and its text is parsed again here, so a reply without
            // a payload or with non-JSON text raises JSONException.
            JSONObject reply = new JSONObject(RequestEncoder.decode(response, new ArrayList<Integer>()));
            Log.d(EditQueryActivity.TAG, "Categories of " + siteId + "/" + categoryId + " received");
            activity.categoryInfo = activity.new CategoryInfo(reply);
        } catch (JSONException e) {
            new CategoriesErrorListener(activity).onErrorResponse(new ParseError(e));
            // Returns because endLoading already ran inside the error listener, and categoryInfo
            // still holds the previous value, so the adapter must not be refreshed from it.
            return;
        }
        activity.updateCategoryAdapter();
        boolean refinable = activity.categoryInfo.hasAspects || activity.categoryInfo.hasCondition;
        activity.addRefinementsButton.setVisibility(refinable ? View.VISIBLE : View.GONE);
        CategoriesErrorListener.endLoading(activity);
    }
}
