/*
 * Looks up store product details for a list of SKU ids. When every id is already cached, the
 * answer comes from a process-wide cache; otherwise the code runs the in-app billing setup and
 * then an asynchronous inventory query. Results reach the caller through ProductQueryListener, and
 * a failure yields null after a toast carrying a short error code. getThirdInventory takes a
 * separate path: it downloads a JSON array of product definitions on a worker thread and delivers
 * the parsed list on the UI thread.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.util.Log;

import com.soldevel.passport.sdk.billing.IabHelper;
import com.soldevel.passport.sdk.billing.IabResult;
import com.soldevel.passport.sdk.billing.Inventory;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.HttpHelper;
import com.soldevel.passport.xdsdk.XDHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductQuery {
	private IabHelper mIabHelper;
	private Activity mContext;
	/**
	 * Shared by all instances and filled only by successful inventory queries, so cached details
	 * stay until the process ends.
	 */
	private static HashMap<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

	public static interface ProductQueryListener {
		public void onQuery(List<SkuDetails> skus);
	}

	public ProductQuery(Activity context) {
		mIabHelper = new IabHelper(context, CometUtility.getIABPubkey(context));
		mContext = context;
	}

	/**
	 * 查询多个商品
	 */
	public static void queryProducts(Activity context, List<String> products,
			ProductQueryListener listener) {
		// The cache is consulted first, and a billing connection opens only if at least one id is
		// missing, so a call with an empty list is answered at once with an empty list.
		ProductQuery querier = new ProductQuery(context);
		List<SkuDetails> ret = querier.queryInCache(products);
		if (ret != null) {
			listener.onQuery(ret);
		} else {
			querier.query(products, listener);
		}
	}

	/**
	 * 查询一个商品
	 */
	public static void queryProduct(Activity context, String productID,
			ProductQueryListener listener) {
		List<String> list = new ArrayList<String>();
		list.add(productID);
		queryProducts(context, list, listener);
	}

	private void query(final List<String> products,
			final ProductQueryListener listener) {
		// The inventory query runs inside the setup callback because setup must finish first; the
		// helper is disposed in whichever callback ends the query, before the listener is told.
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isFailure()) {
					Log.d(SDKTxwyPassport.TAG,
							"Problem setting up in-app billing: " + result);
					showFail("01");
					mIabHelper.dispose();
					listener.onQuery(null);
					return;
				} else {
					Log.d(SDKTxwyPassport.TAG,
							"Setup successful. Querying inventory.");
					mIabHelper.queryInventoryAsync(true, products,
							new IabHelper.QueryInventoryFinishedListener() {
								@Override
								public void onQueryInventoryFinished(
										IabResult result, Inventory inventory) {
									mIabHelper.dispose();
									if (result.isFailure()) {
										Log.d(SDKTxwyPassport.TAG,
												"Query inventory failed: "
														+ result);
										showFail("04");
										listener.onQuery(null);
									} else {
										Log.d(SDKTxwyPassport.TAG,
												"Query inventory success.");
										List<SkuDetails> ret = new ArrayList<SkuDetails>();
										// Ids for which the store returns no details are dropped
										// silently, so the list may be shorter than the request,
										// and those ids miss the cache again on the next call.
										for (String sku : products) {
											SkuDetails skuDetail = inventory
													.getSkuDetails(sku);
											if (skuDetail != null) {
												Log.d(SDKTxwyPassport.TAG,
														"Get sku details: "
																+ skuDetail);
												mSkuDetails.put(sku, skuDetail);
												ret.add(skuDetail);
											}
										}
										listener.onQuery(ret);
									}
								}
							});

				}
			}
		});
	}

	/**
	 * The localized ERROR_INFO string is looked up by name and used as a format pattern, filled
	 * with "01" for a failed setup and "04" for a failed inventory query.
	 */
	private void showFail(String code) {
		String info = mContext.getResources().getString(
				XDHelper.getIdentifier(mContext, "ERROR_INFO", "string"));
		XDHelper.showToast(mContext, String.format(info, code));
	}

	private List<SkuDetails> queryInCache(List<String> products) {
		List<SkuDetails> ret = new ArrayList<SkuDetails>();
		// All-or-nothing: one id absent from the cache turns the whole result into null, so ids A
		// and B with only A cached give null rather than a list holding A.
		for (String k : products) {
			SkuDetails sku = mSkuDetails.get(k);
			if (sku == null) {
				ret = null;
				break;
			} else {
				ret.add(sku);
			}
		}
		return ret;
	}
	//商品列表
	public static void getThirdInventory(final Activity ctx, final String appid,
			final SDKTxwyPassport.ProductQueringListener delegete) {
		// Seconds since the epoch are appended as a query string, giving each request a distinct
		// URL.
		final long timestamp = System.currentTimeMillis() / 1000;
		Thread th = new Thread() {
			public void run() {
				String url = String.format(Locale.CHINESE,"https://push.example/app_defines/%s.json?%d", appid, timestamp);
				Log.d("third inventory url", url);
				String result = HttpHelper.getWithString(url);
				final List<SkuDetails> skus = new ArrayList<SkuDetails>();
				// Every exit posts the callback to the UI thread with a list, never null: an empty
				// or missing response gives an empty list.
				if(result == null || result.length() == 0){
					ctx.runOnUiThread(new Runnable() {
						public void run() {
							Log.d("ThirdInventory", "sdk txwyDidInventory start");
							delegete.onQuery(skus);
							Log.d("ThirdInventory", "sdk txwyDidInventory end");
						}
					});
					return;
				}
				try {
					JSONArray ja = new JSONArray(result);
					for (int i = 0; i < ja.length(); i++) {
						SkuDetails s = new SkuDetails(ja.get(i).toString());
						skus.add(s);
					}	
				} catch (JSONException e) {
					// On a parse error, the elements parsed before the failing one are still
					// delivered.
					ctx.runOnUiThread(new Runnable() {
						public void run() {
							Log.d("ThirdInventory", "sdk txwyDidInventory start");
							delegete.onQuery(skus);
							Log.d("ThirdInventory", "sdk txwyDidInventory end");
						}
					});
					return;
				}
				Log.d("ThirdInventory skus", skus.toString());
				ctx.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("ThirdInventory", "sdk txwyDidInventory s start ");
						delegete.onQuery(skus);
						Log.d("ThirdInventory", "sdk txwyDidInventory s end");
					}
				});
			}
		};
		th.start();
	}
}
