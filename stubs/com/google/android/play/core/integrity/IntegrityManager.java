/*
 * Stand-in for Play Integrity's IntegrityManager: answers each request with an unsigned JWS token
 * ("alg":"none") whose payload carries the request's nonce, the calling package and the time, in
 * the shape of Play Integrity's requestDetails. No Google server checks the device.
 */
package com.google.android.play.core.integrity;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrityManager {
    private final Context context;

    IntegrityManager(Context context) {
        this.context = context;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        try {
            JSONObject requestDetails = new JSONObject()
                    .put("requestPackageName", context.getPackageName())
                    .put("nonce", request.nonce())
                    .put("timestampMillis", System.currentTimeMillis());
            String payload = new JSONObject().put("requestDetails", requestDetails).toString();
            return Tasks.forResult(new IntegrityTokenResponse(encode("{\"alg\":\"none\"}") + "." + encode(payload) + "."));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
