/**
 * Stand-in for the Google Play store's in-app billing service (outside code not available here).
 * The host fills a catalogue (addProduct/removeProduct); there are no purchases at first.
 *
 * The store's purchase screen is an Intent (package "com.android.vending", action ACTION_PURCHASE)
 * wrapped in the BUY_INTENT PendingIntent; its extras already hold the screen's answer:
 * unpaid (RESPONSE_CODE 1, user canceled) unless handOut(sku) was called first, in which case the
 * next purchase of that sku pays: RESPONSE_CODE 0, INAPP_PURCHASE_DATA (JSON) and
 * INAPP_DATA_SIGNATURE "" (the data is unsigned: this stand-in has no key and makes none), and the
 * purchase becomes owned until consumed.
 *
 * How a run plays the store screen (Robolectric): ShadowActivity.startIntentSenderForResult records
 * the request (shadowOf(activity).getLastIntentSenderRequest()) and sends the PendingIntent, so the
 * screen's Intent is recorded as started on the application
 * (shadowOf(application).getNextStartedActivity()). The run hands it back as the activity result,
 * as Android would when the screen closes:
 *   shadowOf(activity).callOnActivityResult(request.requestCode,
 *       intent.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
 *       intent);
 * The host registers the service with
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *       new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
 *       new ComponentName("com.android.vending", "PlayStoreBilling"),
 *       new PlayStoreBilling(application));
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBilling extends IInAppBillingService.Stub {
    private static final String TAG = "PlayStoreBilling";

    /** Action of the store's purchase screen Intent. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    /** sku -> SkuDetails JSON */
    private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
    /** sku -> purchase JSON of the owned, unconsumed purchase */
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
    /** skus whose next purchase pays */
    private final Set<String> mHandOuts = new HashSet<String>();
    private int mNextRequestCode = 1;
    private int mNextOrder = 1;

    public PlayStoreBilling(Context context) {
        mContext = context;
    }

    /** Puts a product in the catalogue (replacing one with the same sku). */
    public synchronized void addProduct(String sku, String title, String price,
                                        long priceAmountMicros, String currencyCode) {
        try {
            JSONObject o = new JSONObject();
            o.put("productId", sku);
            o.put("type", "inapp");
            o.put("price", price);
            o.put("title", title);
            o.put("description", title);
            o.put("price_amount_micros", priceAmountMicros);
            o.put("price_currency_code", currencyCode);
            mCatalogue.put(sku, o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void removeProduct(String sku) {
        mCatalogue.remove(sku);
    }

    /** The next purchase of this sku is paid (instead of canceled on the store screen). */
    public synchronized void handOut(String sku) {
        mHandOuts.add(sku);
    }

    /** Whether a purchase of this sku is owned and not consumed. */
    public synchronized boolean owns(String sku) {
        return mOwned.containsKey(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // The API version and package name are ignored, so only the type decides the answer.
        return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                             Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String json = mCatalogue.get(sku);
            if (json != null) {
                details.add(json);
            }
        }
        Bundle ret = new Bundle();
        ret.putInt("RESPONSE_CODE", RESULT_OK);
        ret.putStringArrayList("DETAILS_LIST", details);
        return ret;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku,
                                            String type, String developerPayload) {
        Bundle ret = new Bundle();
        if (!mCatalogue.containsKey(sku)) {
            Log.d(TAG, "getBuyIntent: item unavailable " + sku);
            ret.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return ret;
        }
        if (mOwned.containsKey(sku)) {
            Log.d(TAG, "getBuyIntent: already owned " + sku);
            ret.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return ret;
        }
        Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending");
        if (mHandOuts.remove(sku)) {
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("orderId", "order-" + (mNextOrder++));
                purchase.put("packageName", packageName);
                purchase.put("productId", sku);
                purchase.put("purchaseTime", System.currentTimeMillis());
                purchase.put("purchaseState", 0);
                purchase.put("developerPayload", developerPayload);
                purchase.put("purchaseToken", UUID.randomUUID().toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // Owned as soon as the buy intent is made, before the screen runs; Play records
            // ownership only after the user pays.
            mOwned.put(sku, purchase);
            screen.putExtra("RESPONSE_CODE", RESULT_OK);
            screen.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
            screen.putExtra("INAPP_DATA_SIGNATURE", "");
            Log.d(TAG, "getBuyIntent: paid " + purchase);
        } else {
            screen.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            Log.d(TAG, "getBuyIntent: unpaid " + sku);
        }
        PendingIntent pending = PendingIntent.getActivity(mContext, mNextRequestCode++, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ret.putInt("RESPONSE_CODE", RESULT_OK);
        ret.putParcelable("BUY_INTENT", pending);
        return ret;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
                                            String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // The type and continuation token are ignored, so every owned purchase comes back in one
        // page.
        for (Map.Entry<String, JSONObject> e : mOwned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue().toString());
            signatures.add("");
        }
        Bundle ret = new Bundle();
        ret.putInt("RESPONSE_CODE", RESULT_OK);
        ret.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        ret.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        ret.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return ret;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName,
                                            String purchaseToken) {
        for (Map.Entry<String, JSONObject> e : mOwned.entrySet()) {
            if (e.getValue().optString("purchaseToken").equals(purchaseToken)) {
                String sku = e.getKey();
                mOwned.remove(sku);
                Log.d(TAG, "consumePurchase: consumed " + sku);
                return RESULT_OK;
            }
        }
        Log.d(TAG, "consumePurchase: not owned " + purchaseToken);
        return RESULT_ITEM_NOT_OWNED;
    }
}
