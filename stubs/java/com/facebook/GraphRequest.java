/**
 * Stand-in for the Facebook SDK's GraphRequest (outside code not available here): a "me" request
 * answered on the main thread from the request's token and the current Profile. Of the requested
 * "fields" (default "id,name") it answers id (token user id), name (current profile's name) and
 * token_for_business (hex SHA-1 of appId + "|" + userId); other fields are left out.
 * Without a token, or after failNextRequest (a run playing Graph unreachable), the callback gets a
 * null object and a response carrying an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private static String nextFailure;

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** The next request is answered with this error instead. */
    public static void failNextRequest(String error) {
        nextFailure = error;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The answer comes from local state on the main looper; it never goes over the network as
        // the SDK does.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    callback.onCompleted(null, new GraphResponse(null, "no access token: user not signed in"));
                    return;
                }
                if (nextFailure != null) {
                    callback.onCompleted(null, new GraphResponse(null, nextFailure));
                    nextFailure = null;
                    return;
                }
                JSONObject me = answer();
                callback.onCompleted(me, new GraphResponse(me, null));
            }
        });
    }

    private JSONObject answer() {
        String fields = parameters.getString("fields", "id,name");
        Profile profile = Profile.getCurrentProfile();
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                field = field.trim();
                if (field.equals("id")) {
                    me.put("id", accessToken.getUserId());
                } else if (field.equals("name") && profile != null) {
                    me.put("name", profile.getName());
                } else if (field.equals("token_for_business")) {
                    me.put("token_for_business",
                            sha1Hex(accessToken.getApplicationId() + "|" + accessToken.getUserId()));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.toString());
        }
        return me;
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new FacebookException(e.toString());
        }
    }
}
