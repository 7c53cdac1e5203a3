/*
 * Runs a Google Play in-app purchase for one product and reports it to a pay server.
 * payWithProductID builds an instance and calls startPayment, which sets up billing and queries
 * inventory, then either resubmits an owned unconsumed purchase or fetches an order ID in
 * getOrderID, which launches the purchase flow in perperPay. Every purchase goes through submit,
 * which posts the receipt on a worker thread; a server success leads to finishPay, which consumes
 * the purchase, while a server failure can schedule rePayment after a server-supplied interval.
 * The static ourInstance, interval and times are shared by all instances and drive this retry
 * loop, and invoke reports the outcome to the listener on the UI thread and clears ourInstance.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.soldevel.passport.sdk.billing.IabHelper;
import com.soldevel.passport.sdk.billing.IabResult;
import com.soldevel.passport.sdk.billing.Inventory;
import com.soldevel.passport.sdk.billing.Purchase;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing payment flow.
 */
public class IabPayment {

    /**
     * Most recently constructed instance. The constructor sets it, and invoke and finalize clear
     * it; scheduleRepayment starts a new retry only while it is null, so no retry begins while
     * another instance is still active.
     */
    private static IabPayment ourInstance = null;
    private IabHelper mIabHelper;
    private Inventory mInventory;
    /**
     * Payment Listener
     */
    private SDKTxwyPassport.PaymentListener mListener;
    private Purchase mPurchase;


    /**
     * Details of the product being bought; getOrderID reads its amount and currency, and invoke
     * passes it to the listener's onPayment.
     */
    private SkuDetails mDetails;

    /**
     * When true, submit does not toast the server's failure message and finishPay shows retry
     * messages instead of the success toast. init and a failed submit set it to true.
     */
    private boolean isRepayment = false;
    /**
     * Lets startPayment run billing setup only once per instance.
     */
    private boolean mSetupDone;


    private Activity mActivity;
    private String mOrderID;
    private String mSvrID;
    private String mMark;
    private int mLevel;
    private String mProductID;



    /**
     * Retry state shared by all instances: interval is the delay in seconds between retries and
     * times is the number of retries left. getOrderID sets both from the server response,
     * rePayment decrements times, and init or a logged-out user resets both to 0.
     */
    private static int interval = 0;
    private static int times = 0;
    /**
     * Thread and handler created by scheduleRepayment to run one delayed rePayment; init and
     * finishPay quit the thread.
     */
    private HandlerThread myHandlerThread;
    private Handler handler;
    /**
     * Registers itself in ourInstance straight away, so getInstance returns the newest instance
     * even before any payment starts; the billing helper is built with the public key that
     * CometUtility supplies for this activity.
     */
    public IabPayment(final Activity activity) {

        ourInstance = this;
        mSetupDone = false;
        String key = CometUtility.getIABPubkey(activity);
        mIabHelper = new IabHelper(activity, key);
        mActivity = activity;
    }

    public static IabPayment getInstance() {
        return ourInstance;
    }

    /**
     * Clears the static reference only if it still points here, so a newer registered instance is
     * not dropped when an older one is collected.
     */
    protected void finalize() {
        if (ourInstance == this) {
            ourInstance = null;
        }
    }

    /**
     * Resets the retry counters and marks later submits as repayments. Quitting the handler thread
     * stops its looper, so a scheduled retry whose message has not yet been handled does not run.
     */
    public void init() {
        interval = 0;
        times = 0;
        isRepayment = true;//是否重新发起支付
        if (myHandlerThread != null) {
            myHandlerThread.quit();
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////
    /**
     * Pay with Google Play billing using the product ID setting on the app store.
     *
     * @param activity the current activity
     * @param productID     Product ID from Google Play
     * @param svrid         server ID
     * @param mark      mark passed on to the pay server
     * @param level     user level when payment occurred.
     * @param listener  listener to call once we're done processing the payment
     * @return IabPayment
     */
    public static IabPayment payWithProductID(Activity activity,
                                              String productID,
                                              String svrid,
                                              String mark,
                                              int level,
                                              SDKTxwyPassport.PaymentListener listener) {

        // The fields are filled before startPayment because the setup and inventory callbacks, and
        // later getOrderID, read them.
        IabPayment helper = new IabPayment(activity);
        helper.mListener = listener;
        helper.mSvrID = svrid;
        helper.mMark = mark;
        helper.mLevel = level;
        helper.mProductID = productID;
        helper.startPayment();

        return helper;
    }

    /**
     * Requests an order ID from the pay server, then launches the purchase flow.
      */
    public void getOrderID() {
        // Runs on a new thread because HttpHelper.get blocks on the network. The query is
        // formatted with the CometOptions.lang locale; most values are URL-encoded, but the app ID
        // and XD_UNAME go in unencoded, paytype is fixed at 47 and version is left empty.
        new Thread() {
            public void run() {
                String param = String.format(CometOptions.lang, "amount=%s&currency=%s&gameId=%s&serverId=%s&passportid=%s&username=%s&xd_uname=%s&paytype=47&mark=%s&level=%d&sdkver=%s&version=&device_id=%s&adid=%s&pid=%s&l=%s",
                        mDetails.getAmount(),
                        CometUtility.urlencode(mDetails.getCur()),
                        SP.getString(mActivity, Constants.APPID, ""),
                        CometUtility.urlencode(mSvrID),
                        (SP.getInt(mActivity, Constants.UID, 0)) + "",
                        CometUtility.urlencode(SP.getString(mActivity, Constants.USERNAME, "")),
                        SP.getString(mActivity, Constants.XD_UNAME, ""),
                        CometUtility.urlencode(mMark),
                        mLevel,
                        CometUtility.urlencode(CometPassport.SDK_Ver),
                        CometUtility.urlencode(SP.getString(mActivity, Constants.DEVICEID, "")),
                        CometUtility.urlencode(SP.getString(mActivity, Constants.ADVERTISING_ID, "")),
                        CometUtility.urlencode(mProductID), CometUtility.urlencode(SP.getString(mActivity, Constants.LANGUAGE, "")));
                String urlstr = String.format("http://%s/srv/getorder.ashx?", CometOptions.getPayHost(mActivity));
                // When the stored app ID equals "10000000", the order is requested from the
                // sandbox path on the same pay host instead.
                if (SP.getString(mActivity, Constants.APPID, "").equals("10000000")){
                    urlstr = String.format("http://%s/pay/sandbox/getorder.ashx?", CometOptions.getPayHost(mActivity));
                }
                JSONObject retJson = HttpHelper.get(urlstr + param);
                LogUtil.d("SDK",urlstr + param);
                LogUtil.d("SDK",retJson.toString());
                iabLog("get order"+retJson.toString(),"");
                // A response without "ret" or "code" counts as success here. "code" is read after
                // "ret", so it wins when both exist: {"ret":0,"code":3} gives 3, which is a
                // failure.
                int code = 0;
                if(retJson.has("ret")) {
                    try {
                        code = retJson.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                if(retJson.has("code")) {
                    try {
                        code = retJson.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                }
                if(retJson.has("interval")) {
                    try {
                        // Any interval from 1 to 20 is raised to 20; 0, negative values and values
                        // above 20 are kept as sent. For example, 5 becomes 20 and 30 stays 30.
                        // Only a positive result arms 10 retries, so an interval of 0 leaves times
                        // as it was.
                        interval=(retJson.getInt("interval")>0&&retJson.getInt("interval")<=20)?20:retJson.getInt("interval");
                        if(interval>0)
                            times=10;
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                // The same text carries the error message on failure and the order ID on success;
                // "Msg" overrides "msg" when both are present.
                String order = "";
                if(retJson.has("msg")) {
                    try {
                        order = retJson.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if(retJson.has("Msg")) {
                    try {
                        order = retJson.getString("Msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A nonzero code toasts the server text and cancels, and a zero code with an empty
                // text also cancels. Otherwise the order ID is stored and perperPay launches the
                // purchase from this worker thread.
                if (code != 0) {
                    XDHelper.showToast(mActivity, order);

                    invoke(false);
                    return;
                } else {
                    mOrderID = order;
                    if (mOrderID.isEmpty()) {
                        invoke(false);
                        return;
                    } else {
                        perperPay();
                    }
                }
            }
        }.start();
    }

    /**
     * call back
     * @param requestCode requestCode
     * @param resultCode  resultCode
     * @param data        data
     * @return true if the result was handled
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosting activity must forward its own onActivityResult here, or the purchase
        // listener registered in perperPay is never called.
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void perperPay() {

        try {
            // The order ID goes into the developer payload, so that submit and rePayment can read
            // it back from the purchase when mOrderID is empty, as when an old unconsumed purchase
            // is resubmitted.
            JSONObject devPayload = new JSONObject();
            try {
                devPayload.put("orderid", mOrderID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String payload = devPayload.toString();
            // Uses request code 0, which the result forwarded through onActivityResult must match.
            mIabHelper.launchPurchaseFlow(mActivity, mProductID, 0, new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    Log.d("SDK", String.format("Purchase finished: [%d]%s , purchase: %s", result.getResponse(), result, purchase));
                    // User cancellation reports a cancel with no toast. Any other failure shows
                    // "02-<response>" and cancels, except for the test product
                    // "android.test.purchased", which falls through to submit even after a
                    // failure.
                    if (result.isFailure()) {
                        if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                            invoke(false);
                            return;
                        } else if (!mProductID.equals("android.test.purchased")) {
                            iabLog("error02:",result.getMessage() + "---" + result.getResponse());
                            showFail("02" + "-" + result.getResponse());
                            invoke(false);
                            return;
                        }
                    }
                    // Payment success, or a test purchase
                    iabLog("pay success", "");
                    submit(purchase);
                }
            }, payload);
        } catch (IllegalStateException e) {
            // If the helper throws IllegalStateException, only a retry toast is shown.
            XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "MSG_PAYMENT_RETRY", "string")));
        }
    }

    /**
     * start payment
     */
    public void startPayment() {
        // A second call on the same instance returns without setting up again.
        if (!mSetupDone) {
            mSetupDone = true;
        } else {
            return;
        }

        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    // Oh noes, there was a problem.
                    Log.d("SDK", "Problem setting up in-app billing: " + result);
                    showFail("01");
                    iabLog("error01:","mProductID:"+mProductID+"pubkey:"+CometUtility.getIABPubkey(mActivity)+result.getMessage() + "---" + result.getResponse());
                    invoke(false);
                    return;
                }

                // IAB setup success!
                Log.d("SDK", "Setup successful. Querying inventory.");

                // Queries only the requested product, with details (the first argument is true),
                // so getSkuDetails can return its price data for the order request.
                List<String> skus = new ArrayList<String>();
                skus.add(mProductID);
                mIabHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {
                            Log.d("SDK", "Query inventory failed: " + result);
                            showFail("04");
                            iabLog("error04:","mProductID:"+mProductID+"pubkey:"+CometUtility.getIABPubkey(mActivity)+result.getMessage() + "---" + result.getResponse());

                            invoke(false);
                            return;
                        }

                        mInventory = inventory;
                        Log.d("SDK", "Query inventory success.");
                        // If the account still owns an unconsumed purchase, the first one with a
                        // non-null Purchase is submitted instead of buying again, and a retry
                        // toast tells the user. mDetails is still taken for the requested product,
                        // not for the owned SKU.
                        if (!mInventory.getAllOwnedSkus().isEmpty()) {
                            //have old unconsumed orders
                            for (String sku : inventory.getAllOwnedSkus()) {
                                Purchase p = inventory.getPurchase(sku);
                                if (p == null) continue;

                                Log.d("SDK", "Show Repayment message.");

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        XDHelper.showToast(mActivity, mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
                                    }
                                });
                                mDetails = mInventory.getSkuDetails(mProductID);
                                submit(p);
                                return;
                            }
                        }


                        // Without SKU details there is no amount or currency for the order
                        // request, so the flow stops with error "10".
                        mDetails = mInventory.getSkuDetails(mProductID);
                        if (mDetails == null) {
                            Log.d("SDK", "mDetails is null");
                            showFail("10");
                            iabLog("error10:",result.getMessage() + "---" + result.getResponse());
                            invoke(false);
                        } else {
                            Log.d("SDK", "Getting Order ID.");
                            getOrderID();
                        }
                    }

                });
            }
        });
    }

    /**Repeat payment*/
    public void rePayment() {
        // finishPay stores "false" here when consumption returns response -1010, which stops all
        // later automatic retries; a missing value defaults to "true".
        LogUtil.d("SDK", "rePayment begin");
        if(SP.getString(mActivity, Constants.CAN_REPAYMENT, "true").equals("false")){
            return;
        }
        // With no logged-in user (UID 0), the retry state and ourInstance are cleared so no
        // further retry is chained.
        if (SP.getInt(mActivity, Constants.UID, 0) == 0) {
            interval = 0;
            times = 0;
            ourInstance = null;
            LogUtil.d("SDK", "rePayment user not login");
            return;
        }
        // Each retry uses up one of the remaining tries; times never goes below 0 here.
        if (times != 0) {
            times--;
        }
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    // Oh noes, there was a problem.
                    Log.d("SDK", "Problem setting up in-app billing: " + result);
                    invoke(false);
                    return;
                }

                // IAB setup success!
                Log.d("SDK", "Setup successful. Querying inventory.");
                // Queries every owned item without SKU details (false, null), so any unconsumed
                // purchase is found, whatever the product.
                mIabHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        if (result.isFailure()) {
                            Log.d("SDK", "Query inventory failed: " + result);
                            invoke(false);
                            return;
                        }

                        mInventory = inventory;
                        Log.d("SDK", "Query inventory success.");
                        Log.d("SDK",result.toString());
                        Log.d("SDK", mInventory.getAllOwnedSkus().toString());
                        if (!mInventory.getAllOwnedSkus().isEmpty()) {
                            Log.d("SDK",  "Query inventory success122.");
                            //have old unconsumed orders
                            for (String sku : inventory.getAllOwnedSkus()) {
                                Purchase p = inventory.getPurchase(sku);
                                if (p == null) continue;

                                Log.d("SDK", "Show Repayment message.");
                                // Takes the product ID from the owned SKU, so submit's sandbox
                                // flag and the ThirdParty report use the product actually bought.
                                mProductID = sku;
                                mDetails = mInventory.getSkuDetails(mProductID);
                                try{
                                    // Tries to recover the order ID from the stored purchase's
                                    // developer payload; any exception is ignored and mOrderID
                                    // stays as it was.
                                    if(mOrderID==null||mOrderID.length()==0) {
                                        JSONObject o = new JSONObject(mPurchase.getDeveloperPayload());
                                        if (o.has("orderid"))
                                            mOrderID = o.getString("orderid");
                                    }
                                }catch(Exception e){}
                                iabLog("rePayment","");
                                submit(p);
                                return;
                            }
                            // Owned SKUs with no Purchase object still end the retry with a
                            // cancel.
                            invoke(false);
                        }else{
                            invoke(false);
                        }
                    }

                });
            }
        });

    }

    /**
     * Show error information
     *
     * @param code error code
     */
    private void showFail(String code) {
        // The ERROR_INFO string is a format pattern filled with the code, for example "02-6" for a
        // purchase failure with response 6.
        String msg = mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "ERROR_INFO", "string"));
        XDHelper.showToast(mActivity, String.format(msg, code));
    }

    /**
     * submit receipt to game server
     * @param purchase Purchase
     */
    private void submit(final Purchase purchase) {
        // Kept so that finishPay can consume this purchase once the server accepts it.
        mPurchase = purchase;
        final String receipt;
        try {
            // The receipt bundles the purchase's original JSON and its signature as two fields of
            // one JSON object, which is URL-encoded into the POST body.
            JSONObject info = new JSONObject();
            info.put("INAPP_PURCHASE_DATA", purchase.getOriginalJson());
            info.put("INAPP_DATA_SIGNATURE", purchase.getSignature());
            receipt = info.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            iabLog("fail:" + purchase.getOriginalJson(), "");
            showFail("06");
            invoke(false);
            return;
        }
        try{
            // Same payload recovery as in rePayment, needed when a resubmitted purchase arrives on
            // an instance that never requested an order ID.
            if(mOrderID==null||mOrderID.length()==0) {
                JSONObject o = new JSONObject(mPurchase.getDeveloperPayload());
                if (o.has("orderid"))
                    mOrderID = o.getString("orderid");
            }
        }catch(Exception e){}
        iabLog("success:" + purchase.getOriginalJson(), mPurchase.getOrderId());
        new Thread() {
            public void run() {
                // sandbox is 1 only for the test product "android.test.purchased", and 0 for every
                // other product.
                String params = String.format(CometOptions.lang, "receipt=%s&sandbox=%d",
                        CometUtility.urlencode(receipt),
                        mProductID.equals("android.test.purchased") ? 1 : 0);
                String urlstr = String.format("http://%s/pay/googleplay/callback.ashx?format=json&", CometOptions.getPayHost(mActivity));
                if (SP.getString(mActivity, Constants.APPID, "").equals("10000000")){
                    if (System.currentTimeMillis()%3 == 0){
                        urlstr = String.format("http://%s/pay/sandbox/callback.ashx?format=json", CometOptions.getPayHost(mActivity));
                    }else{
                        urlstr = String.format("", CometOptions.getPayHost(mActivity));
                    }

                }
                JSONObject retJson = HttpHelper.post(urlstr, params);
                LogUtil.d("SDK",urlstr + params);
                LogUtil.d("SDK",retJson.toString());
                iabLog("SDK url:" + urlstr + params,"");
                iabLog("SDK return json:" + retJson.toString(),"");
                    // Unlike getOrderID, the default here is 1, so a response without "ret" or
                    // "code" is treated as a failure and can trigger a retry.
                    int code = 1;
                    if(retJson.has("ret")) {
                        try {
                            code = retJson.getInt("ret");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    if(retJson.has("code")) {
                        try {
                            code = retJson.getInt("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // Fallback message when the server sends none: "00" followed by the localized
                    // retry text.
                    String order = "00"+ mActivity.getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string"));
                    if(retJson.has("msg")) {
                        try {
                            order = retJson.getString("msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    if(retJson.has("Msg")) {
                        try {
                            order = retJson.getString("Msg");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    // On failure the listener gets a cancel, and the server message is toasted
                    // only if this was not already a repayment. The instance is then marked as a
                    // repayment and a delayed retry is scheduled, if interval and times allow one.
                    if (code != 0) {
                        LogUtil.d("sdk","submit ret:"+code);
                        invoke(false);
                        if(!isRepayment){
                            XDHelper.showToast(mActivity,order);
                        }
                        isRepayment=true;
                        scheduleRepayment();
                    } else {
                        // "ok" marks a response without a price; finishPay skips the ThirdParty
                        // report in that case, while an empty price makes finishPay cancel without
                        // consuming.
                        String price = "ok";
                        if(retJson.has("price")) {
                            try {
                                price = retJson.getString("price");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // A storeReview value of 1 opens the review prompt; any other value is
                        // ignored.
                        if(retJson.has("storeReview")) {
                            try {
                                if(retJson.getInt("storeReview")==1)
                                    XDHelper.showReviewAlert(mActivity, false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        String currency = "USD";
                        if(retJson.has("currency")) {
                            try {
                                currency = retJson.getString("currency");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }

                        final String price_ui=price;
                        final String currency_ui=currency;
                        // finishPay shows dialogs and toasts, so it is posted to the UI thread
                        // instead of running on this network thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishPay(price_ui,currency_ui);
                            }
                        });

                    }
            }
        }.start();
    }

    /**
     * Consumes the purchase and reports the result.
     * @param price price returned by the server
     * @param currency   currency returned by the server
     */
    public void finishPay(String price,String currency) {
        // An empty price cancels without consuming, which leaves the purchase owned for rePayment
        // to find later.
        if (price.equals("")){
            invoke(false);
        }
        else{
            // Consumption runs asynchronously and only records whether later retries are allowed;
            // invoke(true) below does not wait for it to finish.
            mIabHelper.consumeAsync(mPurchase, new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    Log.d("SDK", "Consumption finished. Purchase: " + purchase + ", result: " + result);
                    iabLog("Consumption finished:"+result,"");
                    if(result.getResponse()==-1010) {
                        SP.putString(mActivity, Constants.CAN_REPAYMENT, "false");
                    }else{
                        SP.putString(mActivity, Constants.CAN_REPAYMENT, "true");
                    }
                }
            });
            invoke(true);
            if(isRepayment){
                LogUtil.d("SDK", String.format("finishPay times:%s --interval:%s",times,interval));
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // When the retry budget is used up (times and interval both 0), a dialog
                        // with ERROR_PAY_AGAIN is shown; otherwise a retry toast is shown.
                        // Quitting the handler thread afterwards drops a retry that is still
                        // pending.
                        if (times== 0&&interval==0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setMessage(mActivity.getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_AGAIN", "string")))
                                    .setCancelable(true)
                                    .setPositiveButton(mActivity.getString(XDHelper.getIdentifier(mActivity, "ERROR_CONFIRM", "string")), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {


                                        }
                                    });
                            AlertDialog mDialog = builder.create();
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();


                        }else{
                            XDHelper.showToast(mActivity,mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "ERROR_PAY_RETRY", "string")));
                        }
                    }
                });
                if (myHandlerThread != null)
                    myHandlerThread.quit();

            }else {
                XDHelper.showToast(mActivity,mActivity.getResources().getString(XDHelper.getIdentifier(mActivity, "MSG_PAY_SUCCESS", "string")));
            }
            // The server price must be an integer string: "499" is reported as 499, while "4.99"
            // throws NumberFormatException, which is logged and skips the report.
            if (!price.equals("ok")) {
                try {
                    ThirdParty.paymentSuccess(mActivity, mProductID, Integer.valueOf(price), mOrderID,currency);
                } catch (Exception e) {
                   LogUtil.e("SDK", e.getLocalizedMessage());
                }
            }

        }
    }
    /**
     * Notifies the listener on the UI thread.
     * @param success whether the payment went through
     */
    private void invoke(final boolean success) {

        // Clearing ourInstance lets a later scheduled retry create a fresh instance. This runs on
        // the UI thread before the listener is called; onPayment receives mDetails.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ourInstance = null;
                if (mListener != null) {
                    if (success) {
                        LogUtil.d("sdk","onPayment start");

                        mListener.onPayment(mDetails);

                        LogUtil.d("sdk","onPayment end");

                    } else {
                        LogUtil.d("sdk","onCancel start");

                        mListener.onCancel();

                        LogUtil.d("sdk","onCancel end");
                    }
                }
            }
        });
    }

    /**
     * Schedules a repayment attempt after interval seconds.
     */
    private void scheduleRepayment(){
        // Schedules a retry only while both interval and times are positive. A worker thread
        // sleeps interval seconds, then posts to a handler on a new HandlerThread; the handler
        // quits that thread, checks the counters again and starts rePayment on a new instance only
        // when no instance is registered. For example, interval 20 and times 10 allow up to 10
        // retries, 20 seconds apart, each chained from the previous failed submit.
        LogUtil.d("SDK","scheduleRepayment:"+String.format("interval: %s --times %s",interval+"",times+""));
        if(interval>0&&times>0) {
            myHandlerThread = new HandlerThread("handler-thread");
            myHandlerThread.start();
            handler = new Handler(myHandlerThread.getLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    super.handleMessage(msg);
                    myHandlerThread.quit();
                    if (times > 0&&interval>0) {
                        LogUtil.d("handler ", "消息： " + msg.what + "  线程： " + Thread.currentThread().getName());
                        if (IabPayment.getInstance() == null) {
                            IabPayment helper = new IabPayment(mActivity);
                            helper.rePayment();
                        }
                    }

                }
            };
            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(interval * 1000);
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }.start();
        }
    }

    /**
     * Sends the message, the current order ID and the Google order ID to a remote log endpoint as
     * a GET request on its own thread, without waiting for it; mOrderID is read when the thread
     * runs, not when the call is made.
     */
    private void iabLog(final String info,final String ggid){
        new Thread() {
            public void run() {
                String params = String.format(CometOptions.lang, "info=%s&orderid=%s&ggid=%s",
                        CometUtility.urlencode(info),CometUtility.urlencode(mOrderID),CometUtility.urlencode(ggid));
                String urlstr = "http://api-log.paylog.example/lablog.php";
                LogUtil.d("iabLog sdk",urlstr + "?"  + params);
                LogUtil.d("iabLog sdk re",HttpHelper.getWithString(urlstr + "?" + params).toString());
            }
        }.start();

    }
}
