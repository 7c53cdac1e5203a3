/*
 * Wraps the Facebook SDK for the passport SDK, covering full login, an id-only sign-in, photo
 * sharing and app event logging. One lazily created shared instance, reached through model, owns a
 * CallbackManager. The host activity must forward its results through onActivityResult, or no
 * registered login or share callback ever fires. On login success the profile, awaited through a
 * ProfileTracker when it is not yet loaded, is written to SP and handed to
 * CometPassport.signWithFb; on the wegames platform a Graph request first fetches and stores
 * token_for_business. Each event method builds a fresh AppEventsLogger.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.utils.Utils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.Arrays;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
	/**
	 * Used by me: onFinish receives true only when the login succeeds, and false on cancel or
	 * error.
	 */
	public interface FacebookInviteListener {
		public void onFinish(boolean success);
	}

	public static long                                  lastTime    = 0L;

	/**
	 * Created only when the current profile is still null right after login; its callback stops it
	 * after the first change.
	 */
	private ProfileTracker                              profileTracker;

	private SDKTxwyPassport.feedDelegete mFeedDelegate;

	private static FacebookHelper m_obj = null;
	private static String         m_picture;
	private static URL            m_link;
	private static String         m_message;
	/**
	 * Shared by doLogin, me and feedWithImage, and created lazily by whichever of them runs first;
	 * onActivityResult feeds it.
	 */
	private CallbackManager       callbackManager;

	// 单例
	public static FacebookHelper model() {
		if (m_obj != null) {
			return m_obj;
		} else {
			m_obj = new FacebookHelper();
			return m_obj;
		}
	}

	// do initialization
	public void onCreate(Activity ctx) {
		FacebookSdk.sdkInitialize(ctx);
		callbackManager = CallbackManager.Factory.create();
	}

	public void doLogin(final Activity ctx) {
		LogUtil.d("sdk", "facebook doLogin");
		if (callbackManager == null){
			callbackManager = CallbackManager.Factory.create();
		}

		// Login starts before the callback is registered; the result only arrives later through
		// onActivityResult, by which time registration has run.
		LoginManager.getInstance().logInWithReadPermissions(
				ctx,
				Arrays.asList("public_profile"));
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(final LoginResult loginResult) {
						LogUtil.d("sdk", "facebook login onSuccess");
						final Profile user = Profile.getCurrentProfile();
						// The profile may still be loading right after login, so a null result
						// defers the work to the tracker instead of failing.
						if (user == null) {
							profileTracker = new ProfileTracker() {
								@Override
								protected void onCurrentProfileChanged(
										Profile oldProfile,
										Profile currentProfile) {
									// On wegames the token fetch runs first and calls login itself
									// once the token is stored.
									if (ThirdParty.isPlatform(ctx, "wegames")) {
										getTokenForBusniess(ctx, loginResult.getAccessToken(), currentProfile);
									} else {
										login(ctx, currentProfile);
									}
									// Stopping after the first notification keeps later profile
									// changes from repeating the login.
									profileTracker.stopTracking();
								}
							};
							profileTracker.startTracking();
						} else {
							if (ThirdParty.isPlatform(ctx, "wegames")) {
								getTokenForBusniess(ctx, loginResult.getAccessToken(), user);
							} else {
								login(ctx, user);
							}
						}
					}

					@Override
					public void onCancel() {
						LogUtil.d("sdk", "Fabcebook login onCancel");
					}

					@Override
					public void onError(FacebookException exception) {
						LogUtil.d("sdk", "Fabcebook: " + exception.toString());
						// Logging out on error clears any leftover token, so the next attempt
						// starts without a session.
						if (AccessToken.getCurrentAccessToken() != null) {
							LoginManager.getInstance().logOut();
						}
					}
				});
	}

	/**
	 * 获取Facebook的TokenForBusniess
     */
	private void getTokenForBusniess(final Activity ctx, AccessToken accessToken, final Profile profile) {
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject object, GraphResponse response) {
				if(object!=null && object.has("token_for_business")){
					try {
						String token_for_business = object.getString("token_for_business");
						SP.putString(ctx, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, token_for_business);
						login(ctx, profile);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					XDHelper.showToast(ctx, ctx.getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,link,token_for_business");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * The caller must pass a non-null profile. The method stores the id and name, and writes an
	 * empty token, an empty gender and age 0 as placeholders. It then signs in with the Facebook
	 * id and an empty second argument.
	 */
	public void login(Activity ctx, Profile user) {
		String fbId = user.getId();

		LogUtil.d("sdk ", "facebookid:" + user.getId());

		SP.putString(ctx, Constants.FACEBOOK_ID, fbId);

		String asscess_token = "";
		SP.putString(ctx, Constants.ASSCESS_TOKEN, asscess_token);
		LogUtil.d("login fb user", user.toString());

		SP.putString(ctx, Constants.FB_NAME, user.getName());
		SP.putString(ctx, Constants.FB_GENDER, "");
		SP.putInt(ctx, Constants.FB_AGE, 0);
		CometPassport.model().signWithFb(ctx, fbId, "");
	}

	/**
	 * Returns true only when the callback manager handled the result, and false when no manager
	 * was ever created.
	 */
	public boolean onActivityResult(Activity ctx, int requestCode,
			int resultCode, Intent data) {
		if (callbackManager != null) {
			return callbackManager.onActivityResult(requestCode, resultCode,
					data);
		}
		return false;
	}

	/**
	 * Signs in with Facebook to learn the player's Facebook id, then tells the listener.
	 */
	public static void me(final Activity ctx, final FacebookInviteListener fblistener) {
		if (model().callbackManager == null) {
			model().callbackManager = CallbackManager.Factory.create();
		}
		LoginManager.getInstance().registerCallback(model().callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						SP.putString(ctx, Constants.FACEBOOK_ID, loginResult.getAccessToken().getUserId());
						fblistener.onFinish(true);
					}

					@Override
					public void onCancel() {
						fblistener.onFinish(false);
					}

					@Override
					public void onError(FacebookException exception) {
						fblistener.onFinish(false);
					}
				});
		LoginManager.getInstance().logInWithReadPermissions(ctx, Arrays.asList("public_profile"));
	}

	public void logout() {
		LoginManager.getInstance().logOut();
	}

	private void publishFeedDialog(Activity ctx, String picture,
			URL link, String message) {

	}

	private void shareDialog(Activity ctx, String picture, URL link,
							 String message) {

	}

	/**
	 * Returns early with a toast, without calling the delegate, when the Facebook app package is
	 * missing. Otherwise it shares the bitmap as a single photo in AUTOMATIC mode, and the
	 * delegate receives "success", "cancel" or "error". Any Throwable raised while building or
	 * showing the dialog also reports "error".
	 */
	public void feedWithImage(final Activity ctx, Bitmap image,final SDKTxwyPassport.feedDelegete delegete) {
		if (!Utils.isInstalled(ctx, "com.facebook.katana")) {
			LogUtil.d("FacebookHelper", "Facebook no installed");
			String str = ctx.getString(ctx.getApplicationContext().getResources()
					.getIdentifier("MSG_SHARED_ERROR", "string", ctx.getPackageName()));
			XDHelper.showToast(ctx, str);
			return;
		}

		LogUtil.d("FacebookHelper", "Facebook share pic");
		// Initializes the SDK here as well, because this path can run without onCreate having been
		// called.
		if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(ctx);
		}


		try{
			LogUtil.d("FacebookHelper", "FacebookHelper-----feedWithImage---- ");
			SharePhoto photo = new SharePhoto.Builder()
					.setBitmap(image)
					.build();
			SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();

			ShareDialog shareDialog =new ShareDialog(ctx);
			if (callbackManager == null) {
				callbackManager = CallbackManager.Factory.create();
			}

			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onSuccess(Sharer.Result result) {
					delegete.txwyDidFeed("success");
					LogUtil.d("FacebookHelper", "FacebookHelper-----share onSuccess---- ");
				}

				@Override
				public void onCancel() {
					LogUtil.d("FacebookHelper", "FacebookHelper-----share onCancel---- ");
					delegete.txwyDidFeed("cancel");
				}

				@Override
				public void onError(FacebookException exception) {
					if (exception!=null) {
						LogUtil.d("FacebookHelper", "FacebookHelper-----share onError---- message" + exception.toString());
					} else {
						LogUtil.d("FacebookHelper", "FacebookHelper-----share onError---- ");
					}
					delegete.txwyDidFeed("error");
				}
			});
			shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
		} catch (Throwable e) {
			e.printStackTrace();
			delegete.txwyDidFeed("error");
		}



	}

	// Track App Install Goals
	public void completedRegistration(Context ctx) {
		// completed registration event
		AppEventsLogger logger = AppEventsLogger.newLogger(ctx, SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""),null);
		logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION);
	}

	/**
	 * The Integer level is unboxed to the double value logged with the event, so level 12 is
	 * logged as 12.0; a null level throws NullPointerException during unboxing.
	 */
	public void trackAccount(Activity ctx, String svrId, Integer level) {

		AppEventsLogger logger = AppEventsLogger.newLogger(ctx, SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""),null);
		logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL,level);
	}

	public void evtCompletedTutorial(final Activity ctx) {
			AppEventsLogger logger = AppEventsLogger.newLogger(ctx, SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""),null);
			// Logs 0.0 as the event's value, since only the event's occurrence matters here.
			logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL,0.0);
	}

	public void evtUnlockedAchievement(Activity ctx) {
			AppEventsLogger logger = AppEventsLogger.newLogger(ctx, SP.getString(ctx, Constants.FACKBOOK_APP_ID, ""),null);
			logger.logEvent(AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT,0.0);
	}

	// Track Conversion Goals
	public void onChargeSuccess(Context ctx, int amount, String cur) {
		// record charge amount in the given currency
		AppEventsLogger loggerNumber = AppEventsLogger.newLogger(ctx);
		loggerNumber.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(cur));
	}
}
