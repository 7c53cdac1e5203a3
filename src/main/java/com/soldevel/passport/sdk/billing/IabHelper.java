/*
 * Wraps the Play in-app billing service behind callbacks. The lifecycle is startSetup, then
 * queries, purchases and consumes, then dispose. startSetup binds the service and stores it in
 * mService only after billing support checks out. Queries and consumes run on new threads and post
 * their listener back to the main looper. A purchase is split in two: launchPurchaseFlow records
 * the request code and listener, and a later handleActivityResult with the matching code reports
 * once and clears them. A purchase JSON counts only if its SHA1withRSA signature verifies against
 * the key given at construction.
 */
package com.soldevel.passport.sdk.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Google Play in-app billing service (API version 3): setup, inventory query,
 * purchase flow and consumption. Purchases are checked against the app's public key.
 */
public class IabHelper {
    /**
     * Codes of zero and above come from the billing service. The negative IABHELPER_ codes are
     * made only by this class for failures on the client side.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final String TAG = "IabHelper";
    /**
     * Sent with every service call. Setup fails if the service reports no support for this version
     * with "inapp" items.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Context mContext;
    private String mSignatureBase64;
    /**
     * Every asynchronous listener is posted here, so it runs on the main thread whichever thread
     * did the work.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the connection callback writes it and the worker threads in
     * queryInventoryAsync and consumeAsync read it.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * mRequestCode and mPurchaseListener together hold the one pending purchase. A null listener
     * means none is pending.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the binding does not depend on the activity or other
        // context that was passed in.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /** Binds the billing service and checks in-app billing support. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Once connected, a repeat call reports success at once on the caller's thread and does
        // not bind again.
        if (mService != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // On any response other than 0, mService stays null and the listener gets that
                    // response code.
                    int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only after every check passes, so launchPurchaseFlow throws
                // IllegalStateException until setup has succeeded.
                mService = service;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the service makes launchPurchaseFlow throw again until a new setup
                // succeeds.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returning true only means a connection may follow. In that case the listener
        // is called later from onServiceConnected, not here.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Queries owned purchases (only those whose signature verifies) and, if asked, the details of
     * moreSkus, on a worker thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Reads mService directly on the worker thread, so setup must have succeeded first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                    // SKU details are fetched only when the purchase query succeeded and
                    // querySkuDetails is true. Otherwise the purchase result is what gets
                    // reported.
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(moreSkus, inv);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult ret = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(ret, inv);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // A single getPurchases call with a null continuation token; no continuation token from
        // the reply is followed.
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The three lists are parallel, and index i in each describes one purchase. For example,
        // with two purchases where the second signature fails, the inventory owns one SKU and the
        // other is only logged.
        for (int i = 0; i < data.size(); i++) {
            if (verify(mSignatureBase64, data.get(i), signatures.get(i))) {
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
            } else {
                Log.w(TAG, "Signature verification failed for sku " + skus.get(i) + ", not counted as owned.");
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
    }

    private IabResult querySkuDetails(List<String> skus, Inventory inv) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // The SKU list is copied into an ArrayList because Bundle.putStringArrayList accepts only
        // that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        // Each JSON entry becomes one SkuDetails. Inventory keys them by SKU, so a repeated SKU
        // keeps the last entry.
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
    }

    /**
     * Starts the store's purchase screen for sku (on the UI thread); the answer comes back through
     * handleActivityResult with the same requestCode.
     *
     * @throws IllegalStateException when setup has not succeeded
     */
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        // Checked on the caller's thread, before anything is posted to the UI thread.
        if (mService == null) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IabResult failure;
                try {
                    Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                    int response = buy.getInt(RESPONSE_CODE);
                    PendingIntent pending = buy.getParcelable("BUY_INTENT");
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        failure = new IabResult(response, "Unable to buy item " + sku);
                    } else if (pending == null) {
                        failure = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent for item " + sku);
                    } else {
                        // Stored before the screen is started, so a result that comes back can be
                        // matched by requestCode.
                        mRequestCode = requestCode;
                        mPurchaseListener = listener;
                        // Starts the PendingIntent's sender with an empty fill-in intent and no
                        // flag changes. The result later arrives in the activity's
                        // onActivityResult.
                        act.startIntentSenderForResult(pending.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                        return;
                    }
                } catch (IntentSender.SendIntentException e) {
                    mPurchaseListener = null;
                    failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent for item " + sku);
                } catch (RemoteException e) {
                    failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
                }
                // Every failure path ends here with a null purchase. The success path returned
                // earlier without calling the listener.
                listener.onIabPurchaseFinished(failure, null);
            }
        });
    }

    /**
     * Handles the store screen's answer. Returns false when requestCode is not the pending
     * purchase's; otherwise reports to the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A code that doesn't match leaves the pending purchase in place and returns false, so the
        // caller can handle the result some other way.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        // Cleared before any callback, so each purchase is reported exactly once. A second result
        // with the same code returns false.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // When the extra is missing, the response is treated as 0 (OK).
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // resultCode is checked before RESPONSE_CODE. For example, RESULT_CANCELED with
        // RESPONSE_CODE 1 reports IABHELPER_USER_CANCELLED (-1005), not 1.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
            if (purchaseData == null || signature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
                        "IAB returned null purchase data or signature."), null);
                return true;
            }
            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // When verification fails, the parsed purchase is still passed along with the failure
            // code, so the listener can see which SKU it was.
            if (!verify(mSignatureBase64, purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku()), purchase);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        }
        return true;
    }

    /** Consumes the purchase on a worker thread; the listener is called on the main thread. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // Purchase fills a missing purchaseToken as an empty string. That is why the empty
                // check is needed, and in that case consumePurchase is never called.
                String token = purchase.getToken();
                if (token == null || token.length() == 0) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
                } else {
                    try {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "Successful consume of sku " + purchase.getSku());
                        } else {
                            result = new IabResult(response, "Error consuming sku " + purchase.getSku());
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
                    }
                }
                final IabResult ret = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, ret);
                    }
                });
            }
        }).start();
    }

    /** Unbinds the billing service; the helper is not used after this. */
    public void dispose() {
        // Unbinds only if startSetup created a connection. After this call mService is null and a
        // purchase launch throws.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
    }

    /** SHA1withRSA check of signedData against the base64 X.509 RSA public key. */
    private static boolean verify(String base64PublicKey, String signedData, String signature) {
        // A missing or empty key or signature fails at once, before any decoding.
        if (base64PublicKey == null || base64PublicKey.length() == 0
                || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            // The key must be base64 of an X.509 (SubjectPublicKeyInfo) RSA public key.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The exact JSON string that was received is hashed as UTF-8. Any change to it, even
            // reformatting, makes verification fail.
            sig.update(signedData.getBytes(Charset.forName("UTF-8")));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Signature check failed: " + e);
            return false;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Bad base64 in key or signature: " + e);
            return false;
        }
    }
}
