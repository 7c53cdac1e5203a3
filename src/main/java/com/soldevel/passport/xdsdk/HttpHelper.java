/*
 * Sends one blocking HTTP request per call. A null body means GET and any other body means a
 * form-urlencoded POST. Every failure is turned into an empty result: a string call returns "",
 * and a JSON call returns a JSONObject with no keys. Callers therefore never see an exception,
 * only missing data.
 */
package com.soldevel.passport.xdsdk;

import com.soldevel.passport.xdsdk.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls; run them off the UI thread.
 */
public class HttpHelper {
    private static final String TAG = "SDK HttpHelper";
    /**
     * Used separately for connecting and for reading, so one call can take up to 15 s for each
     * phase.
     */
    private static final int TIMEOUT = 15000;

    public static JSONObject get(String url) {
        return parse(request(url, null));
    }

    public static JSONObject post(String url, String body) {
        return parse(request(url, body));
    }

    public static String getWithString(String url) {
        return request(url, null);
    }

    /**
     * Text that isn't JSON, including the "" that request returns on failure, becomes an empty
     * object after logging.
     */
    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            LogUtil.e(TAG, "not json: " + body);
            return new JSONObject();
        }
    }

    private static String request(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // A body, even an empty one, makes the call a POST; null keeps the default GET.
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // HttpURLConnection throws here for error statuses such as 404 or 500, so those end up
            // as "" too.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Reads until read returns -1 (end of stream), 4 KB at a time, then decodes the whole
            // reply as UTF-8.
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            in.close();
            return buf.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.e(TAG, url + " " + e);
            return "";
        } finally {
            // The connection is disconnected on both the success path and the failure path.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
