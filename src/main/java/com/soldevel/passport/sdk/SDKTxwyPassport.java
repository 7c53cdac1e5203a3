/*
 * Static entry point that a game calls for sign-in, payment, product queries, sharing and event
 * tracking. Most methods log and then delegate to CometPassport, FacebookHelper, IabPayment,
 * ProductQuery, ThirdParty or MainActivity; setAppInfo is documented as the first call. Payments
 * and product queries choose their route from integers stored through SP, chiefly
 * Constants.THIRD_PAY and its level threshold, so the same call can end in store billing, a web
 * page or a payment-options screen. Web flows start MainActivity with a "type" extra and keep the
 * result listener in CometOptions.m_payment_delegete.
 */
package com.soldevel.passport.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.CometUtility;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.ThirdParty;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.share.ShareHelper;
import com.soldevel.passport.xdsdk.share.kakao.KakaoHelper;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;
import com.zenlelix.tyrantdb.TyrantdbGameTracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SDKTxwyPassport {
	public final static String TAG = "SDK";
	/**
	 * Seconds timestamp of the last accepted feed, shared by both feedWithImage overloads so one
	 * three-second window covers them together.
	 */
	public static long lastClick = 0;

	/**
	 * 这个方法必须在程序启动的时候第1步调用，为SDK设置系统配置信息
	 *
	 * @param ctx
	 *            程序上下文，一般为Activity
	 * @param appId
	 *            SDK信息，请参照接入手册获取数据
	 * @param AppKey
	 *            SDK信息，请参照接入手册获取数据
	 * @param fuid
	 *            SDK信息，请参照接入手册获取数据
	 */
	public final static void setAppInfo(final Activity ctx,
			final String appId, final String AppKey, final String fuid) {
		// The log line prints appId and fuid but not AppKey.
		LogUtil.d(TAG,String.format("setAppInfo(%s, %s)", appId, fuid));
		CometPassport.model().setAppInfo(ctx, appId, AppKey, fuid);
	}

	/**
	 * Android6.0 以后需要使用此方法，否则会影响数据上报
	 */
	public final static void onRequestPermissionsResult(Activity ctx,
			int requestCode, String[] permissions, int[] grantResults) {
		// Forwarded to TyrantdbGameTracker only when ThirdParty.hasTyrantdbID reports a configured
		// id; onResume and onStop below use the same guard.
		if (ThirdParty.hasTyrantdbID(ctx)) {
			TyrantdbGameTracker.onRequestPermissionsResult(requestCode,
					permissions, grantResults);
		}
	}

	/**
	 * 如果你的激活页面是Activity，请务必在响应的onResume方法中调用此方法，否则会影响启动数据上报
	 */
	public final static void onResume(Activity ctx) {
		if (ThirdParty.hasTyrantdbID(ctx)) {
			TyrantdbGameTracker.onResume(ctx);
		}
	}
	/**
	 * 如果你的激活页面是Activity，请务必在响应的onStop方法中调用此方法，否则会影响登出数据上报
	 */
	public final static void onStop(Activity ctx) {
		if (ThirdParty.hasTyrantdbID(ctx)) {
			TyrantdbGameTracker.onStop(ctx);
		}
	}
	/**
	 * 这个方法一般由游戏内的登入按钮调用，请在登入按钮的onMouseUp事件中添加。
	 */
	public final static void signIn(Activity ctx, SignInDelegete delegete) {
		LogUtil.d(TAG,"signIn");
		CometPassport.model().showSignIn(ctx, delegete);
	}

	/**
	 * 这个方法由切换玩家时使用，他将注销玩家的登录状态，请在登出按钮的onMouseUp事件中添加。
	 * 当玩家退出时候，推荐调用signIn方法，供其直接登入! 不同玩家的数据平台会进行保护，请通知玩家退出。
	 */
	public final static void signOut(Activity ctx) {
		LogUtil.d(TAG, "signOut");
		CometPassport.model().signOut(ctx);
	}

	/**
	 * 这是select玩家，触发后将在SDKTxwyPassportInfo中返回selet平台提供的玩家信息
	 */
	public final static SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
		LogUtil.d(TAG, "getPassportInfo");
		return CometPassport.model().getPassportInfo(ctx);
	}

	/**
	 * 这个方法应该在每个可能收到AcitivityResult消息的Activate中被调用。
	 * 他将协助Select和Facebook等平台工作正常。请在所有的AcitvityResult中添加。
	 * 处理在线商店也需要在OnActivityResult中去调用此方法
	 */
	public static final boolean handleActivityResult(Activity activity,int requestCode, int resultCode, Intent data) {
		// Handlers are tried in order, and the first to claim the result wins: FacebookHelper
		// first, then the live IabPayment instance if one exists. The Kakao handler runs last and
		// only when a kakao_app_key is configured; any Throwable it raises is printed and
		// swallowed, and its outcome does not change the return value, which stays false.
		LogUtil.d(TAG, "handleActivityResult");
		if (!FacebookHelper.model().onActivityResult(activity, requestCode,
				resultCode, data)) {
			if (IabPayment.getInstance() != null
					&& IabPayment.getInstance().onActivityResult(requestCode, resultCode, data)) {
				return true;
			}
			// kakao微社区分享
			String kakaoAppKey = XDHelper.getThirdParty(activity, "kakao_app_key");
			if (!TextUtils.isEmpty(kakaoAppKey)) {				
				try {
					KakaoHelper.onActivityResult(activity, requestCode, resultCode, data);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			
			return false;
		}
		return true;
	}

	
	/**
	 * 评价功能
	 */
	public interface storeReviewListener{
		void onClickReview();
		void onClickWait();
		void onClickRefuse();
	}
	
	public static void storeReview(Activity activity, storeReviewListener listener) {		
		XDHelper.setStoreReviewListener(listener);
		XDHelper.showReviewAlert(activity, true);
	}
	
	/**
	 * 支付回调
	 */
	public interface PaymentListener {
		public void onPayment(SkuDetails skuDetail);

		public void onCancel();
	}

	public final static void payWithProductID(final Activity ctx, final String productid, final String svrId, final String mark,
			final int level, final PaymentListener delegete) {
		LogUtil.d(TAG, String.format(Locale.CHINESE,"payWithProductID(%s, %s, %s, %d) With Google", productid, svrId, mark, level));
		// Routes are tried in a fixed order and at most one runs, so a non-empty txwysdk_sk
		// setting takes precedence over every THIRD_PAY mode.
		if(XDHelper.getThirdParty(ctx, "txwysdk_sk").length() > 0){
			Log.d(TAG, "passportSKPay");
			SKIabPayment.payWithProductID(ctx, productid, svrId, mark, level, delegete);
			
		}else if (SP.getInt(ctx, Constants.THIRD_PAY, 0) == 2) {
			// 打开WEB支付
			CometOptions.m_payment_delegete = delegete;
			// Mode 2 opens MainActivity as a web payment and leaves the listener in
			// CometOptions.m_payment_delegete for that flow. The SP value is read again in each
			// branch and is 0 when nothing is stored.
			Intent intent = new Intent(ctx, MainActivity.class);
			intent.putExtra("type", "thirdPay");
			intent.putExtra("productid", productid);
			intent.putExtra("svrId", svrId);
			intent.putExtra("mark", mark);
			intent.putExtra("level", level);
			ctx.startActivityForResult(intent, 1);
		}else if(SP.getInt(ctx, Constants.THIRD_PAY, 0) == 1 && level > SP.getInt(ctx, Constants.THIRD_PAY_LEVEL, 0)){
			// Modes 1 and 3 apply only strictly above the stored THIRD_PAY_LEVEL: with a threshold
			// of 10, level 10 falls through to store billing while level 11 gets the options
			// screen.
			CometUtility.passportShowPayOptions(ctx, productid, svrId, mark, level, delegete);
			
		}else if(SP.getInt(ctx, Constants.THIRD_PAY, 0) == 3 && level > SP.getInt(ctx, Constants.THIRD_PAY_LEVEL, 0)){
			// The adapter maps web callbacks onto PaymentListener: a completed web payment reports
			// a default-constructed SkuDetails, and will-pay and ad-exchange events are ignored.
			payWithWeb(ctx, svrId, mark, level, new PassportPayDelegete() {
				@Override
				public void txwyWillPay(String productID, Number price, String Currency, Number level) {}
				@Override
				public void txwyDidPay(String productID, Number price, String Currency, Number level, String mark) {delegete.onPayment(new SkuDetails());}
				@Override
				public void txwyDidBindAdExchange(String productID, Number price, String Currency, Number level) {}
				@Override
				public void txwyPayCancelled(String mark) {delegete.onCancel();}
			});
		}else if (IabPayment.getInstance() == null) {
			// Reached in every remaining case; store billing starts only when no IabPayment
			// instance exists yet, and otherwise the call does nothing.
			IabPayment.payWithProductID(ctx, productid, svrId, mark, level, delegete);
		}
	}

	/**
	 * 查询商品列表
	 */
	public static interface ProductQueringListener {
		public void onQuery(List<SkuDetails> skus);
	}

	/**
	 * 查询商品列表
	 */
	public final static void queryWithProducts(final Activity context,
			final List<String> products, final ProductQueringListener delegete) {
		Log.d(TAG,String.format("queryWithProducts(%s)",products));
		// In mode 2 the product list is ignored, and the whole catalogue for the stored APPID is
		// downloaded instead.
		if(SP.getInt(context, Constants.THIRD_PAY, 0)==2){
			Log.d(TAG,"getThirdInventory");
			ProductQuery.getThirdInventory(context, SP.getString(context, Constants.APPID, ""), delegete);
		}else{
		ProductQuery.queryProducts(context, products,
				new ProductQuery.ProductQueryListener() {
					@Override
					public void onQuery(List<SkuDetails> skus) {
						// A failed store query reports null, which is swapped for an empty list so
						// the listener never sees null on either route.
						if (skus == null) {
							skus = new ArrayList<SkuDetails>();
						}
						delegete.onQuery(skus);
					}
				});
		}
	}

	public static void setLanguage(Activity ctx, String langID) {
		LogUtil.d(TAG, String.format("setLanguage(%s)",langID));
		CometUtility.setLanguage(ctx, langID);
		// Only the exact id "kr" initializes the cafe SDK, after setLanguage has already run; any
		// Throwable from the init is logged and swallowed.
		if (TextUtils.equals(langID, "kr")) {
			LogUtil.d(TAG, "set Language:kr && initCafeSdk");
			try {
				CometPassport.initCafeSdk(ctx);
			} catch (Throwable e) {
				LogUtil.d(TAG, "cafe exception :" + e.toString());
			}
		}
	}

	public interface SignInDelegete {
		void txwyDidPassport();
	}

	public interface feedDelegete {
		void txwyDidFeed(String feedId);
	}

	public final static void bugReport(Activity ctx, String svrId,
			String nickname, String version) {
		LogUtil.d(TAG, String.format("bugReport(%s, %s, %s)",svrId, nickname, version));
		// bugReport and userCenter both open MainActivity with request code 1 and differ only in
		// the "type" extra.
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.putExtra("type", "bugReport");
		intent.putExtra("svrId", svrId);
		intent.putExtra("nickname", nickname);
		intent.putExtra("version", version);
		ctx.startActivityForResult(intent, 1);
	}

	public final static void userCenter(Activity ctx, String svrId,
			String nickname, String version) {
		LogUtil.d(TAG,String.format("userCenter(%s, %s, %s)",svrId, nickname, version));
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.putExtra("type", "userCenter");
		intent.putExtra("svrId", svrId);
		intent.putExtra("nickname", nickname);
		intent.putExtra("version", version);
		ctx.startActivityForResult(intent, 1);
	}

	public static void iLikeWithSvrID(final Activity activity, final String svrId,
			final String productVersion) {
		LogUtil.d(TAG, String.format("iLikeWithSvrID(%s, %s)", svrId, productVersion));
		CometPassport.model().iLikeWithSvrID(activity, svrId, productVersion);
	}
	
	@Deprecated
	public final static void feedWithImage(final Activity ctx, final URL link,
			final String message, final Bitmap image, feedDelegete delegete) {
		LogUtil.d(TAG, "feedWithImage-onclick");
		long tmp_sec = System.currentTimeMillis() / 1000;
		// Throttle in whole seconds: after an accepted click at t = 100, a click at t = 102 is
		// dropped (2 < 3) and one at t = 103 goes through.
		if ((tmp_sec - lastClick) >= 3) {
			lastClick = tmp_sec;
			FacebookHelper.model().feedWithImage(ctx, image, delegete);
		}

	}
	
	public final static void feedWithImage(final Activity ctx, final Bitmap image, feedDelegete delegete) {
		LogUtil.d(TAG, "feedWithImage-onclick");
		long tmp_sec = System.currentTimeMillis() / 1000;
		// Uses the same lastClick as the deprecated overload, so alternating between the two does
		// not bypass the window.
		if ((tmp_sec - lastClick) >= 3) {
			lastClick = tmp_sec;
			FacebookHelper.model().feedWithImage(ctx, image, delegete);
		}

	}

	public static void shareToLine(final Activity ctx, final String content,
			final URL image) {
		//不支持
	}

	public final static boolean isSupportWebPayment(Activity context, Integer level) {
		Log.d(TAG,String.format("isSupportWebPayment(%d)",level));
		// level is unboxed here, so it must not be null. The comparison is inclusive, unlike the
		// payment thresholds, so a level equal to WEB_PAYMENT_LEVEL is supported; with nothing
		// stored (default 0), any non-negative level passes.
		return level >= SP.getInt(context, Constants.WEB_PAYMENT_LEVEL, 0);
	}

	public interface PassportPayDelegete {
		void txwyWillPay(final String productID, final Number price,
				final String Currency, final Number level);

		void txwyDidPay(final String productID, final Number price,
				final String Currency, final Number level, final String marks);

		void txwyPayCancelled(final String marks);

		void txwyDidBindAdExchange(final String productID, final Number price,
				final String Currency, final Number level);
	}

	public interface InventoryDelegete{
		void txwyDidInventory();

		void txwyDidInventory(final List<SkuDetails> skus);
	}

	public static final void payWithProductIDv2(final Activity ctx,
			final String Asiaid, final String svrId, final String mark,
			final int level, final PassportPayDelegete delegete) {
		LogUtil.d(TAG, String.format(Locale.CHINESE,"payWithProductIDv2(%s, %s, %s, %d) With Google", Asiaid, svrId, mark, level));
		payWithProductID(ctx, Asiaid, svrId, mark, level, new PaymentListener(){
			@Override
			public void onPayment(SkuDetails skuDetail) {
				// Level is always reported as 1, whatever the caller passed; the SkuDetails' id,
				// amount and currency fill the other arguments.
				delegete.txwyDidPay(skuDetail.getSku(), skuDetail.getAmount(), skuDetail.getCur(), 1, mark);
			}

			@Override
			public void onCancel() {
				delegete.txwyPayCancelled(mark);			
			}
		});
	}

	public final static void googleInventory(final Activity ctx,
			final String productId, final List<String> asiaProductIds,
			final String mark, final InventoryDelegete delegete) {
		// productId and mark are only logged; the query uses asiaProductIds alone.
		LogUtil.d(TAG, String.format(Locale.CHINESE,"googleInventory(%s, %s, %s) With Google", productId, asiaProductIds, mark));
		queryWithProducts(ctx, asiaProductIds, new ProductQueringListener(){
			@Override
			public void onQuery(List<SkuDetails> skus) {
				// Relies on queryWithProducts never passing null; an empty result goes to the
				// no-argument callback.
				if(skus.isEmpty()){
					delegete.txwyDidInventory();
				}else{
					delegete.txwyDidInventory(skus);
				}				
			}			
		});
	}

	public static void evtCreateRole(Activity ctx) {
		//不支持
	}

	
	public static void trackAccount(Activity ctx, String svrId, Integer level) {
		LogUtil.d(TAG, String.format("trackAccount(%s, %s)", svrId, level));
		// The stored ROLE_LEVEL is set to 1 regardless of the level argument, which goes only to
		// ThirdParty.trackAccount.
		SP.putInt(ctx, Constants.ROLE_LEVEL, 1);
		ThirdParty.trackAccount(ctx, svrId, level);
	}

	public static void evtCompletedTutorial(Activity ctx) {
		LogUtil.d(TAG, "evtCompletedTutorial");
		ThirdParty.eventCompletedTutorial(ctx);
	}

	public static void evtUnlockedAchievement(Activity ctx) {
		LogUtil.d(TAG, "evtUnlockedAchievement");
		ThirdParty.eventUnlockedAchievement(ctx);
	}

	public static void chatroom(Activity activity) {
		//不支持
	}

	public final static void payWithWeb(Activity act, final String svrID) {
		Log.d(TAG,String.format("payWithWeb(%s)",svrID));
		// Opens the web payment page with an empty mark and level 1, and sets no listener of its
		// own.
		Intent intent = new Intent(act, MainActivity.class);
		intent.putExtra("type", "thirdPay");
		intent.putExtra("svrId", svrID);
		intent.putExtra("mark", "");
		intent.putExtra("level", 1);
		act.startActivityForResult(intent, 1);
	}

	public static final void payWithWeb(Activity act, final String svrID,
			final String mark, Integer level,
			final PassportPayDelegete delegete) {
		Log.d(TAG,"payWithWeb");
		// Installed before the activity is launched. A completed payment is reported with an empty
		// product id, price 0, empty currency and level 1, and the SkuDetails passed to onPayment
		// is ignored. The mark comes from this call, while the activity itself receives an empty
		// one.
		CometOptions.m_payment_delegete = new PaymentListener() {
			@Override
			public void onPayment(SkuDetails skuDetail) {
				delegete.txwyDidPay("", 0, "", 1, mark);
			}

			@Override
			public void onCancel() {
				delegete.txwyPayCancelled(mark);
			}
		};
		payWithWeb(act, svrID);
	}

	public static void twitterFeed(Activity act, String msg, URL url, Bitmap bitmap) {
		LogUtil.d(TAG, "twitterFeed-onclick");
		String twitterNeedOpen = XDHelper.getThirdParty(act, "twitter_need_open");
		// Sharing runs only when the twitter_need_open setting is exactly "true"; otherwise the
		// call silently does nothing. When the app is not installed, the MSG_SHARED_ERROR string
		// is shown as a toast.
		if(TextUtils.equals("true", twitterNeedOpen)){
			if(Utils.isInstalled(act, "com.twitter.android")){
				LogUtil.d(TAG, "twitterFeed");
				ShareHelper.shareToTwitter(act, msg, url, bitmap);
			} else {
				LogUtil.d(TAG, "twitter no installed");
				String alert = act.getString(act.getApplicationContext().getResources().getIdentifier("MSG_SHARED_ERROR", "string", act.getPackageName()));
				XDHelper.showToast(act, alert);
			}
		}
	}
	
	public static void kakaoFeed(Activity act, String content, Bitmap bitmap) {
		LogUtil.d(TAG, "kakaoFeed-onclick");
		String kakaoAppKey = XDHelper.getThirdParty(act, "kakao_app_key");
		// Without a kakao_app_key, the call returns before checking whether the story app is
		// installed.
		if (TextUtils.isEmpty(kakaoAppKey)) {
			return;
		}

		if(Utils.isInstalled(act, "com.kakao.story")){
			LogUtil.d(TAG, "kakaoFeed");
			ShareHelper.shareToKakao(act, bitmap, content);
		} else {
			LogUtil.d(TAG, "Kakaostory no installed");
			String alert = act.getString(act.getApplicationContext().getResources().getIdentifier("MSG_SHARED_ERROR", "string", act.getPackageName()));
			XDHelper.showToast(act, alert);
		}
	}
}
