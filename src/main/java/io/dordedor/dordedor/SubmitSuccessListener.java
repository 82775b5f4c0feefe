/*
 * Handles the reply to a submitted query by decoding its Base64 payload. On result "success" it
 * saves the query locally under the backend's queryId and closes the edit screen. Any other result
 * goes to SubmitErrorListener, and so does a reply that cannot be decoded or lacks result or
 * queryId.
 */
package io.dordedor.dordedor;

import android.content.Context;
import android.util.Log;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import io.dordedor.dordedor.utils.RequestEncoder;

/**
 * The backend's reply to a submitted query: an accepted query is saved under the id the backend
 * gave it and the form closes.
 */
public class SubmitSuccessListener implements Response.Listener<JSONObject> {
    private final EditQueryActivity activity;
    private final String uid;
    private final String keywords;

    public SubmitSuccessListener(EditQueryActivity activity, String uid, String keywords, Context context) {
        this.activity = activity;
        this.uid = uid;
        this.keywords = keywords;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            JSONObject reply = new JSONObject(RequestEncoder.decode(response, new ArrayList<Integer>()));
            // getString throws when result is missing, so that case lands in the catch below
            // rather than in this branch.
            if (!reply.getString("result").equals("success")) {
                new SubmitErrorListener(activity).onErrorResponse(new VolleyError(reply.toString()));
                return;
            }
            Log.d(EditQueryActivity.TAG, "Query \"" + keywords + "\" of " + uid + " accepted");
            // The row is saved before finish, while the activity is still live.
            activity.saveQueryInDatabase(reply.getInt("queryId"));
            activity.finish();
        } catch (JSONException e) {
            new SubmitErrorListener(activity).onErrorResponse(new ParseError(e));
        }
    }
}
