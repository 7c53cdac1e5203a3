/**
 * Stand-in for the SK store billing plugin IapPlugin (outside code not available here). Each
 * request returns a Bundle with a fresh "req.id" and answers later on the main thread.
 * Command "request_product_info" answers {"result":{"code":"0000","product":[{"id","name","price"}]}}
 * from the catalogue the host fills (addProduct/clear).
 * Payment answers {"result":{"code":"0000","receipt":..,"txid":..}} only after setPaying(true);
 * otherwise {"result":{"code":"9001","message":..}}; a product not in the catalogue gives "9002".
 * Errors via onError: "9003" unknown command method, "9004" unreadable request JSON.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers from static state (the catalogue and the paying flag), which every plugin instance
 * shares, so values set by one test stay until clear or setPaying changes them. getPlugin ignores
 * its context and returns a new instance on each call. Each answer or error is posted to a
 * main-looper Handler, so the callback never runs inside sendCommandRequest or sendPaymentRequest;
 * it runs only when the main looper processes the post. A payment uses productName and bpinfo only
 * in the log. The receipt is built from appId, productId, tid and a new txid.
 */
public class IapPlugin {
    private static final String TAG = "IapPlugin";
    private static final String CODE_OK = "0000";
    private static final String CODE_NOT_PAID = "9001";
    private static final String CODE_UNKNOWN_PRODUCT = "9002";
    private static final String CODE_UNKNOWN_METHOD = "9003";
    private static final String CODE_BAD_REQUEST = "9004";

    /** Product id -> {name, price}, in the order added. */
    private static final Map<String, String[]> PRODUCTS = new LinkedHashMap<String, String[]>();
    private static boolean paying;

    public interface RequestCallback {
        void onResponse(IapResponse data);

        void onError(String reqId, String errorCode, String errorMsg);
    }

    private final String mode;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private IapPlugin(String mode) {
        this.mode = mode;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        Log.d(TAG, "getPlugin mode=" + mode);
        return new IapPlugin(mode);
    }

    /** Host/test hook: puts a product in the store catalogue. */
    public static synchronized void addProduct(String id, String name, String price) {
        PRODUCTS.put(id, new String[] {name, price});
    }

    /** Host/test hook: empties the store catalogue. */
    public static synchronized void clear() {
        PRODUCTS.clear();
    }

    /** Host/test hook: whether the user completes payments (false: payments come back unpaid). */
    public static synchronized void setPaying(boolean pay) {
        paying = pay;
    }

    public Bundle sendCommandRequest(String json, RequestCallback callback) {
        String reqId = UUID.randomUUID().toString();
        Log.d(TAG, mode + " command " + reqId + ": " + json);
        try {
            JSONObject request = new JSONObject(json);
            String method = request.optString("method");
            if (method.equals("request_product_info")) {
                respond(reqId, productInfo(), callback);
            } else {
                fail(reqId, CODE_UNKNOWN_METHOD, "unknown method: " + method, callback);
            }
        } catch (JSONException e) {
            fail(reqId, CODE_BAD_REQUEST, "bad request: " + e.getMessage(), callback);
        }
        return requestBundle(reqId);
    }

    public Bundle sendPaymentRequest(String appId, String productId, String productName, String tid,
            String bpinfo, RequestCallback callback) {
        String reqId = UUID.randomUUID().toString();
        Log.d(TAG, mode + " payment " + reqId + ": appid=" + appId + " product=" + productId
                + " name=" + productName + " tid=" + tid + " bpinfo=" + bpinfo);
        try {
            respond(reqId, payment(appId, productId, tid), callback);
        } catch (JSONException e) {
            fail(reqId, CODE_BAD_REQUEST, "bad request: " + e.getMessage(), callback);
        }
        return requestBundle(reqId);
    }

    private static synchronized JSONObject productInfo() throws JSONException {
        JSONArray products = new JSONArray();
        for (Map.Entry<String, String[]> entry : PRODUCTS.entrySet()) {
            JSONObject product = new JSONObject();
            product.put("id", entry.getKey());
            product.put("name", entry.getValue()[0]);
            product.put("price", entry.getValue()[1]);
            products.put(product);
        }
        JSONObject result = new JSONObject();
        result.put("code", CODE_OK);
        result.put("product", products);
        return new JSONObject().put("result", result);
    }

    private static synchronized JSONObject payment(String appId, String productId, String tid) throws JSONException {
        JSONObject result = new JSONObject();
        if (!PRODUCTS.containsKey(productId)) {
            result.put("code", CODE_UNKNOWN_PRODUCT);
            result.put("message", "unknown product: " + productId);
        } else if (!paying) {
            result.put("code", CODE_NOT_PAID);
            result.put("message", "payment not completed");
        } else {
            String txid = "TX" + UUID.randomUUID().toString().replace("-", "");
            result.put("code", CODE_OK);
            result.put("receipt", "appid=" + appId + "&product_id=" + productId + "&tid=" + tid + "&txid=" + txid);
            result.put("txid", txid);
        }
        return new JSONObject().put("result", result);
    }

    private void respond(final String reqId, JSONObject answer, final RequestCallback callback) {
        final String content = answer.toString();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "response " + reqId + ": " + content);
                callback.onResponse(new IapResponse(content));
            }
        });
    }

    private void fail(final String reqId, final String code, final String message, final RequestCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "error " + reqId + ": " + code + " " + message);
                callback.onError(reqId, code, message);
            }
        });
    }

    private static Bundle requestBundle(String reqId) {
        Bundle bundle = new Bundle();
        bundle.putString("req.id", reqId);
        return bundle;
    }
}
