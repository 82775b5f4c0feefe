package io.dordedor.dordedor.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form in which API requests and replies travel: the JSON text, Base64-encoded, under
 * "payload".
 */
public class RequestEncoder {

    public static JSONObject encode(JSONObject message) {
        JSONObject encoded = new JSONObject();
        try {
            encoded.put("payload", Base64.encodeToString(
                    message.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return encoded;
    }

    /**
     * Returns the JSON text carried in the reply's "payload". sharedKey is accepted for the
     * callers' sake; the payload is not enciphered.
     */
    public static String decode(JSONObject reply, List<Integer> sharedKey) throws JSONException {
        try {
            return new String(Base64.decode(reply.getString("payload"), Base64.NO_WRAP),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new JSONException("Payload is not Base64: " + e.getMessage());
        }
    }
}
