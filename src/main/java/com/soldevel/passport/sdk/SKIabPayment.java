/*
 * Runs one in-app purchase through the IapPlugin billing plugin and the pay server, and reports
 * the outcome to a PaymentListener. payWithProductID fills a new instance and calls startPayment.
 * perperPay then picks the development or release plugin, requestProductInfo looks up the product
 * and builds mDetails, and getOrderID fetches an order id on a background thread. After that,
 * requestPayment opens the plugin purchase, and submit posts the receipt to the server before
 * finishPay. The steps share the instance fields, so they must run in this order, and a failing
 * step calls invoke(false).
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SKIabPayment{
    static final String TAG = "SKIabPayment";

    /**
     * Points at the most recently constructed instance; invoke resets it to null when the flow
     * ends, so getInstance returns null once the listener has been called.
     */
    private static SKIabPayment ourInstance = null;

	private SDKTxwyPassport.PaymentListener mListener;
    private Activity mActivity;

    // 需要購物的商品。
    private String mProductID;
    private String mProductName;

    
    /**
     * Holds the "req.id" value from the latest plugin Bundle, written first by requestProductInfo
     * and then overwritten by requestPayment.
     */
    private String mRequestId;
    /**
     * Set from the "msg" field of a successful getorder reply; used as the order id in the payment
     * request and in the revenue report.
     */
    private String mOrderID;
    private IapPlugin mPlugin;
    /**
     * Set to "yes" in perperPay when the development plugin is chosen.
     */
    private String sandbox = "no";
    /**
     * mSvrID and mLevel go into the getorder query; mMark goes there too and is also the extra
     * argument of the payment request.
     */
    private String mSvrID;
    private String mMark;
    private int mLevel;
    
    /**
     * Built by requestProductInfo from the plugin's product data; getOrderID reads its currency
     * and a successful invoke hands it to the listener, so it must be set before either runs.
     */
    private SkuDetails mDetails;

	public SKIabPayment(Activity activity) {
        // Each new instance replaces the static reference, so only the latest payment is reachable
        // through getInstance.
        ourInstance = this;
		mActivity = activity;
	}

    @Override
    protected void finalize() {
		// Clears the static reference only if no newer instance has replaced it since.
		if (ourInstance == this)
			ourInstance = null;
	}
	
	public static SKIabPayment getInstance() {
        return ourInstance;
    }
	
	/**
	 * Fields are set before startPayment because every later step reads them; listener must be
	 * non-null, since invoke calls it without a check.
	 */
	public static void payWithProductID(Activity activity, String productID,String svrId, String mark, int level, SDKTxwyPassport.PaymentListener listener) {
		SKIabPayment helper = new SKIabPayment(activity);
		helper.mListener = listener;
		helper.mSvrID = svrId;
		helper.mMark = mark;
		helper.mLevel = level;
		helper.mProductID = productID;
		helper.startPayment();
    }
	
	public void perperPay(){
        // The plugin mode follows the logged-in account name: the listed test accounts get the
        // development plugin, and everyone else gets release.
        SDKTxwyPassportInfo pinfo = SDKTxwyPassport.getPassportInfo(mActivity);
        // Test accounts use the development billing plugin
        if(pinfo.uname.equals("demo_user1") || pinfo.uname.equals("demo_user2") || pinfo.uname.equals("demo_user3") || pinfo.uname.equals("demo_user4") || pinfo.uname.equals("demo_user5") || pinfo.uname.equals("demo_user6") || pinfo.uname.equals("demo_user7")){
        	LogUtil.d(TAG, "this is development");
        	sandbox = "yes";
        	mPlugin = IapPlugin.getPlugin(mActivity, "development");
        }else{
        	LogUtil.d(TAG, "this is release");
        	mPlugin = IapPlugin.getPlugin(mActivity, "release");
        }
        
        // mPlugin must be assigned before this call, because requestProductInfo and requestPayment
        // both send through it.
        requestProductInfo();
	}
	
	public  void startPayment() {
		// A null or empty product id stops the flow at once, with error code "10" shown and
		// onCancel sent.
		if(mProductID == null || mProductID.length() == 0){
        	showFail("10");
        	invoke(false);
        	return;
		}               
        
        LogUtil.d("SDK", "Getting Order ID.");
        
        perperPay();
	}
	
	public void getOrderID(){
		new Thread(){
            @Override
            public void run() {
            	// Fourteen placeholders filled in order; amount is always 1, and only the string
            	// values coming from user data or preferences are URL-encoded.
            	String param = "amount=%s&currency=%s&gameId=%s&serverId=%s&passportid=%s&username=%s&xd_uname=%s&paytype=%s&mark=%s&level=%s&device_id=%s&adid=%s&pid=%s&l=%s";
    			// Formatting uses the CometOptions.lang locale; for example the int 1 becomes "1"
    			// and mLevel is printed as a plain decimal number.
    			param = String.format(CometOptions.lang, param, 1, CometUtility.urlencode(mDetails.getCur()),
                        SP.getString(mActivity, Constants.APPID, ""),
                        CometUtility.urlencode(mSvrID), SP.getInt(mActivity, Constants.UID, 0) + "", CometUtility.urlencode(SP.getString(mActivity, Constants.USERNAME, "")),SP.getString(mActivity, Constants.XD_UNAME, ""),
                        		73, CometUtility.urlencode(mMark),mLevel,
                        		CometUtility.urlencode(SP.getString(mActivity, Constants.DEVICEID, "")),CometUtility.urlencode(SP.getString(mActivity, Constants.ADVERTISING_ID, "")),CometUtility.urlencode(mProductID),CometUtility.urlencode(SP.getString(mActivity, Constants.LANGUAGE, "")));
    			String url = "https://%s/srv/getorder.ashx?";
    			url =  String.format(url, CometOptions.getPayHost(mActivity));
    			
    			// When the stored app id equals that fixed value, the request goes to the sandbox
    			// getorder path on the same pay host instead.
    			if(SP.getString(mActivity, Constants.APPID, "").equals("10000000")){
    				url = "https://%s/pay/sandbox/getorder.ashx?";
	    			url =  String.format(url, CometOptions.getPayHost(mActivity));
    			} 
    			
    			JSONObject jsonObject = HttpHelper.get(url + param);
                LogUtil.d("SDK", url + param);
                LogUtil.d("SDK", jsonObject.toString());
                
                int ret = 0;
                if (jsonObject.has("ret")) {
                    try {
                    	ret = jsonObject.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
                
                // "code" is read after "ret", so when both exist "code" wins; likewise "Msg" below
                // overrides "msg".
                if (jsonObject.has("code")) {
                    try {
                    	ret = jsonObject.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                String msg = "";
                if (jsonObject.has("msg")) {
                    try {
                    	msg = jsonObject.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                if (jsonObject.has("Msg")) {
                	try {
                		msg = jsonObject.getString("Msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Every nonzero result shows the server message as a toast and cancels; the -5, -8
                // and -9 cases take the same path as the default.
                if (ret != 0) {
                    switch (ret) {
                        case -5:
                        case -8:
                        case -9:
                            XDHelper.showToast(mActivity, msg);
                            invoke(false);
                            break;
                        default:
                            XDHelper.showToast(mActivity, msg);
                            invoke(false);
                            break;
                    }
                }
                else {
                	// On success the message field carries the order id; an empty id cancels
                	// instead of opening the plugin purchase.
                	mOrderID = msg;
                    if(mOrderID.isEmpty()){
                    	invoke(false);
                    }else{
                    	requestPayment();
                    }
                }
            }
        }.start();
	}

    /**
     * Formats the code into the ERROR_INFO string resource and shows it as a toast, for example
     * code "10" from startPayment.
     */
    private void showFail(String code) {
        String info = mActivity.getResources().getString(
                XDHelper.getIdentifier(mActivity, "ERROR_INFO", "string"));
        XDHelper.showToast(mActivity, String.format(info, code));
    }
	
	/**
	 * Runs on its own thread and posts the plugin receipt as signdata, together with the plugin
	 * transaction id and the plugin app id, to the pay server's callback endpoint.
	 */
	private void submit(final String signdata, final String txid){
        new Thread(){
            @Override
            public void run() {
            	
            	final String parm = "signdata=%s&txid=%s&appid=%s";
            	
            	String param = String.format(CometOptions.lang, parm,  CometUtility.urlencode(signdata),
                        CometUtility.urlencode(txid),
                        CometUtility.urlencode(XDHelper.getThirdParty(mActivity, "txwysdk_sk")));
            	
            	String strUrl = String.format(CometOptions.lang, "https://%s/pay/tstore/callback.ashx", CometOptions.getPayHost(mActivity));
            	
                JSONObject jsonObject = HttpHelper.post(strUrl, param);
                LogUtil.d("SDK", strUrl + param);
                LogUtil.d("SDK", jsonObject.toString());
                
                int ret = 0;
                if (jsonObject.has("ret")) {
                    try {
                    	ret = jsonObject.getInt("ret");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
                
                if (jsonObject.has("code")) {
                    try {
                    	ret = jsonObject.getInt("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                String msg = "";
                if (jsonObject.has("msg")) {
                    try {
                    	msg = jsonObject.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                
                if (jsonObject.has("Msg")) {
                	try {
                		msg = jsonObject.getString("Msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // A nonzero "code" or "ret" shows the server message and cancels.
                if (ret != 0) {
					XDHelper.showToast(mActivity, msg);
					invoke(false);
                }
                else {
                	
            		// "ok" stays when the reply has no price field, which makes finishPay succeed
            		// without a revenue report; a JSON error sets "" so finishPay fails instead.
            		String price = "ok";
                    if (jsonObject.has("price")) {
                        try {
                        	price = jsonObject.getString("price");
                        } catch (JSONException e) {
                        	price = "";
                            e.printStackTrace();
                        }
                    }
                    
                    final String price_ui = price;

                    // finishPay is posted to the UI thread because this runs on the worker thread.
                    mActivity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                          finishPay(price_ui);
                        }
                      });                    
                }
            }
        }.start();
	}
	/**
	 * An empty price means failure; any other value succeeds, and unless it is "ok" it is parsed
	 * and reported through ThirdParty.paymentSuccess in KRW, so for example "5500" reports amount
	 * 5500 with mOrderID.
	 */
	public void finishPay(String price){
       
        if(price.equals("")){
        	invoke(false);
        }else{
        	invoke(true);
        	
        	// SUCCESS ! then upload money info.
        	if(!price.equals("ok")) {
        		int amount = 0;
        		try {
        			// A non-numeric price is logged and reported as amount 0; the payment itself
        			// has already been reported as successful.
        			amount = Integer.parseInt(price);
        		} catch (NumberFormatException e) {
        			e.printStackTrace();
        		}
        		ThirdParty.paymentSuccess(mActivity, mProductID, amount, mOrderID, "KRW");
        	}
        }
	}
	
    private void invoke(final boolean success) {
        // Posted to the UI thread so callers on worker threads or plugin callbacks can end the
        // flow; the static reference is cleared before the listener runs.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	ourInstance = null;
                // Invoke listener
                if (success) {
                	LogUtil.d("sdk", "onPayment start");
                    mListener.onPayment(mDetails);
                    LogUtil.d("sdk", "onPayment end");
                } else {
                	LogUtil.d("sdk", "onCancel start");
                    mListener.onCancel();
                    LogUtil.d("sdk", "onCancel end");
                }
            }
        });
    }
    
	/**
	 * Starts the plugin purchase with the app id, product id, name, order id and mark; it returns
	 * true only when the plugin hands back a request id, and the outcome arrives later in the
	 * callback.
	 */
	private boolean requestPayment() {
		
		IapPlugin.RequestCallback callback  = new IapPlugin.RequestCallback() {
			@Override
			public void onError(String reqId, String errorCode, String errorMsg){
				Log.d(TAG, "onError() identifier:" + reqId + " code:" + errorCode + " msg:" + errorMsg);
				invoke(false);
			}

			@Override
			public void onResponse(IapResponse data){
				// Null or zero-length content counts as a failed purchase.
				if(data == null || data.getContentLength() <= 0) {
					Log.d(TAG, "onResponse() response data is null");
					invoke(false);
				} else {
					try {
						Log.d(TAG, "data:" + data.getContentToString());
						JSONObject jsonObject = new JSONObject(data.getContentToString());
						JSONObject jsonData = jsonObject.getJSONObject("result");
						// Only result code "0000" counts as paid; its receipt and txid are
						// forwarded to submit, and a missing key throws JSONException, which
						// cancels.
						if(jsonData.getString("code").equals("0000")) {
							String receipt = jsonData.getString("receipt");
							String txid = jsonData.getString("txid");
							submit(receipt, txid);
						} else {
							Log.d(TAG, "code is fail");
							invoke(false);
						}
					} catch(JSONException e) {
						e.printStackTrace();
						invoke(false);
					}
				}
			}
		};
		
		// mProductName comes from the product lookup, so this must run after requestProductInfo
		// has matched the product.
		Bundle req = mPlugin.sendPaymentRequest(XDHelper.getThirdParty(mActivity, "txwysdk_sk"), mProductID, mProductName, mOrderID, mMark, callback);
		if (req == null) {
			Log.d(TAG, "req is null");
			invoke(false);
			return false;
		}
		
		Log.d(TAG, req.toString());
		
		mRequestId = req.getString("req.id");
		if (mRequestId == null || mRequestId.length() == 0) {
			Log.d(TAG, "mRequestId is null");
			invoke(false);
		return false;
		}
		
		return true;
		}
	
	/**
	 * Joins the five entries as key=value pairs separated by "&", in the map's iteration order
	 * rather than insertion order, and without URL-encoding the values.
	 */
	private String makeRequest(String orderid, String mark, String productID, String productName) {
		// ConcurrentHashMap rejects null values, so a null product name or mark throws
		// NullPointerException here.
		ConcurrentHashMap<String, String> mParams = new ConcurrentHashMap<String, String>();
		mParams.put("appid", XDHelper.getThirdParty(mActivity, "txwysdk_sk"));
        mParams.put("product_id", productID);
        mParams.put("product_name", productName);
        mParams.put("tid", orderid);
        mParams.put("bpinfo", mark);
        Log.i("SDK", mParams.toString());
        
        StringBuffer sb = new StringBuffer();
        Iterator<Map.Entry<String, String>> iterator = mParams.entrySet().iterator();
        while (iterator.hasNext()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            Map.Entry<String, String> item = iterator.next();
            sb.append(item.getKey());
            sb.append("=");
            sb.append(item.getValue());
        }
        
        return sb.toString();
    }
	
	/**
	 * Sends the product-info command through the plugin; the callback searches the returned
	 * products for mProductID and, on a match, builds mDetails and continues with getOrderID.
	 */
	private void requestProductInfo() {
		String paramsStr = makeRequestProductInfo();
		Log.d(TAG, paramsStr);
		IapPlugin.RequestCallback callback = new IapPlugin.RequestCallback() {
			@Override
			public void onError(String reqId, String errorCode, String errorMsg){
				Log.d(TAG, "onError() identifier:" + reqId + " code:" + errorCode + " msg:" + errorMsg);
				invoke(false);
			}
			
			@Override
			public void onResponse(IapResponse data){
				if(data == null || data.getContentLength() <= 0) {
					Log.d(TAG, "onResponse() response data is null");
					invoke(false);
			} else {
				try {
					Log.d(TAG, "data:" + data.getContentToString());
					JSONObject jsonObject = new JSONObject(data.getContentToString());
					JSONObject jsonResult = jsonObject.getJSONObject("result");
					// Any result code other than "0000" cancels; a missing "result", "code" or
					// "product" key throws JSONException and also cancels.
					if(jsonResult.getString("code").equals("0000")) {
							Log.d(TAG, "result:" + jsonResult.toString());
							JSONArray jsonArray = jsonResult.getJSONArray("product");
							for(int i = 0; i < jsonArray.length(); i++) {
								Log.d(TAG, "product:" + jsonResult.toString());
								JSONObject product = jsonArray.getJSONObject(i);
								// Only the first product whose id equals mProductID is used; the
								// return after getOrderID stops the loop so invoke(false) below is
								// reached only when nothing matched.
								if(product.getString("id").equals(mProductID)) {
									Log.d(TAG, "productID:" + jsonResult.toString());
									mProductName = product.getString("name");
									
									/* [{"productId":"test02","type":"inapp","price":"1000","title":"test02","description":"100test"}] **/
									JSONObject jo = new JSONObject();
									jo.put("productId", mProductID);
									jo.put("type", "inapp");
									jo.put("price", product.getString("price"));
									jo.put("title",product.getString("name"));
									jo.put("description","");
									// Price times 1000000 (micros), for example "1000" gives 1000000000; a
									// non-numeric price throws NumberFormatException, which the
									// JSONException catch does not handle.
									jo.put("price_amount_micros", (Long.valueOf(product.getString("price")) * 1000000L));
									jo.put("price_currency_code", "KRW");
									
									// The JSON object follows the layout shown in the sample
									// comment above, plus the micros amount and a fixed KRW
									// currency code.
									mDetails = new SkuDetails(jo.toString());
									
					    			getOrderID();
									return;
								}
							}
							Log.d(TAG, "product not find");
							invoke(false);
						} else {
							Log.d(TAG, "code is fail");
							invoke(false);
						}
					} catch(JSONException e) {
						e.printStackTrace();
						invoke(false);
					}
				}
			}
		};
		
		Bundle req = mPlugin.sendCommandRequest(paramsStr, callback);
		// A null Bundle means the plugin did not accept the command, so the flow ends at once with
		// onCancel.
		if (req == null) {
			Log.d(TAG, "req is null");
			invoke(false);
			return;
		}
		Log.d(TAG, req.toString());
		
		mRequestId = req.getString("req.id");
		
		// An empty request id also cancels; the callback may still arrive afterwards.
		if (mRequestId == null || mRequestId.length() == 0) {
			Log.d(TAG, "mRequestId is null");
			invoke(false);
		}
	}
	
	private String makeRequestProductInfo() {
		// The app id is concatenated into the JSON text without escaping, and the product_id array
		// is left empty; the reply's product list is then filtered by id in requestProductInfo.
		return "{\"method\":\"request_product_info\",\"param\":{\"appid\":\"" + XDHelper.getThirdParty(mActivity, "txwysdk_sk") + "\",\"product_id\":[]}}";
	}
}
