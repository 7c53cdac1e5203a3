/*
 * Implements the account layer of an SDK. It stores app credentials, signs players in through
 * several account back ends, and opens web pages for payment, support and the user center. All
 * state lives in SharedPreferences through SP under Constants keys, so setAppInfo must run before
 * any sign-in reads APPID, APPKEY, FUID or DEVICEID. Requests are built as form strings, passed
 * through CometUtility.setPost, signed with the app key, sent on worker threads and answered on
 * the UI thread. Passport replies all go through processSignin, which checks a signature, saves
 * fields with saveSP and then reaches loginCallback.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.naver.glink.android.sdk.Glink;
import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.IabPayment;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.xdsdk.helper.http.RequestParams;
import com.soldevel.passport.xdsdk.pull.JobSchedulerManager;
import com.soldevel.passport.xdsdk.share.kakao.KakaoHelper;
import com.soldevel.passport.xdsdk.share.kakao.KakaoSDKAdapter;
import com.soldevel.passport.xdsdk.utils.LogUtil;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.wight.CustomProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose session data lives in SP rather than in fields. The one instance mainly carries
 * mBaseAct and is the target that worker-thread callbacks reach through m_obj.
 */
public class CometPassport {
    /**
     * Activity recorded by setAppInfo and showSignIn. userControllerGlink, loginCallback and
     * loginSuccess all use it, so it is null for them unless one of those two calls has run first.
     */
    private Activity mBaseAct;
    /**
     * Created lazily by model(). Worker-thread callbacks call m_obj.processSignin, which relies on
     * the running instance having been obtained through model().
     */
    private static CometPassport m_obj = null;
    private final static String TAG = "SDK CometPassport";
    /**
     * Build label that setAppInfo writes to the log; nothing else here reads it.
     */
    public static String SDK_Ver = "2017-10-26 13:30:00";

    /**
     * Returns the shared instance, creating it on the first call; every later call returns that
     * same object.
     */
    public static CometPassport model() {

        if (m_obj != null) {
            return m_obj;
        } else {
            m_obj = new CometPassport();
            return m_obj;
        }
    }

    /**
     * Startup entry point for the host. Order matters: saveInit writes appId, key, fuid and device
     * id to SP first, because the worker thread started below calls init, which reads them back to
     * build its signed request. The rest sets up language, Facebook, trackers, the background job
     * and Kakao on the calling thread.
     */
    public void setAppInfo(final Activity ctx, String appId, String AppKey, String fuid) {

        LogUtil.d(TAG, "sdk date:" + SDK_Ver);
        LogUtil.d(TAG, "sdk appid:" + appId);
        mBaseAct = ctx;

        saveInit(ctx, appId, AppKey, fuid);

        // 流程
        // 1.判断多语言文件
        if (SP.getString(ctx, Constants.LANGUAGE, "").isEmpty()) {
            // Only when no language has ever been stored does the option default to traditional
            // Chinese before setDefaultLanguage applies it. A stored language leaves
            // CometOptions.lang as it was.
            CometOptions.lang = Locale.TRADITIONAL_CHINESE;
        }
        CometUtility.setDefaultLanguage(ctx);

        // Replaces the Facebook app id that saveInit just read from resources with the value from
        // XDHelper.getThirdParty, so this second source is the one later requests use.
        SP.putString(ctx, Constants.FACKBOOK_APP_ID, XDHelper.getThirdParty(ctx, "facebook_app_id"));

        //取ADID有网络请求 需要异步线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Fetched only while no ID is stored. Once one is saved, later startups reuse
                    // it without contacting Play services. Each of the three caught Play services
                    // failures is only logged, and execution continues to init.
                    if (SP.getString(ctx, Constants.ADVERTISING_ID, "").length() == 0) {
                        AdvertisingIdClient.Info adInfo =
                                AdvertisingIdClient.getAdvertisingIdInfo(ctx.getApplicationContext());
                        if (adInfo != null) {
                            LogUtil.d(TAG, "adInfo.getId(): " + adInfo.getId());
                            SP.putString(ctx, Constants.ADVERTISING_ID, adInfo.getId());
                        } else {
                            LogUtil.e(TAG, "Warning：AdvertisingIdClient.Info getId is null !!!!!!");
                        }
                    }

                } catch (IOException e) {
                    // Unrecoverable error connecting to Google Play services (e.g.,
                    // the old version of the service doesn't support getting AdvertisingId).
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    // Google Play services is not available entirely.
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    // Encountered a recoverable error connecting to Google Play services.
                    e.printStackTrace();
                }

                // init runs on this same worker thread after the ID lookup, whether the lookup
                // succeeded or threw one of the caught exceptions, because it performs a blocking
                // HTTP post. It posts its own dialogs back to the UI thread.
                init(ctx);

            }
        }).start();

        //打印FB HashKey
        String key = CometUtility.getHashKey(ctx);
        // Logs the key hash that CometUtility.getHashKey computes for this app.
        LogUtil.d(TAG, "Facebook Hash Key:" + key);
        // The Facebook helper starts after saveInit and the line above have stored the Facebook
        // app id in SP.
        FacebookHelper.model().onCreate(ctx);

        // Third-party startup receives the caller's fuid argument directly, not the copy saved in
        // SP.
        ThirdParty.startUp(ctx, fuid);

        try {
            // JobScheduler exists only from API 21 (LOLLIPOP), so older devices skip the
            // background job. Any exception while building it is swallowed so that startup
            // continues.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobSchedulerManager.getInstance(ctx).buildJob();//后台唤醒
            }
        } catch (Exception e) {
        }

        // Kakao is initialised only when XDHelper.getThirdParty returns a non-empty kakao_app_key.
        // Catching Throwable rather than Exception also absorbs Errors thrown during Kakao setup,
        // and only the message is logged.
        boolean enable_kakao = !TextUtils.isEmpty(XDHelper.getThirdParty(ctx, "kakao_app_key"));
        if (enable_kakao) {
            try {
                KakaoSDK.init(new KakaoSDKAdapter(ctx));
                Session.getCurrentSession().addCallback(new KakaoHelper.MySessionStatusCallback());
            } catch (Throwable e) {
                LogUtil.d(TAG,e.getMessage());
            }
        }
        LogUtil.d(TAG, "setAppInfo over");
    }

    /**
     * Starts the Glink cafe widget only when the stored language is exactly "kr" and a cafe_id is
     * configured. The id checked comes from XDHelper.getThirdParty, while the values given to
     * Glink are read from string resources of the same names. cafe_id must parse as an int, or
     * Integer.parseInt throws.
     */
    public static void initCafeSdk(Activity ctx) {
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        if (TextUtils.equals(language, "kr")) {
            LogUtil.d(TAG, "initCafeSdk " + " language:" + language);
            String cafe_id = XDHelper.getThirdParty(ctx, "cafe_id");
            if (!TextUtils.isEmpty(cafe_id)) {
                LogUtil.d(TAG, "initCafeSdk--" + "cafe_id:" + cafe_id);
                int cafe_id_int = Integer.parseInt(ctx.getString(getIdentifier(ctx, "cafe_id",
                        "string")));
                String cafe_clientId = ctx.getString(getIdentifier(ctx, "cafe_clientId",
                        "string"));
                String cafe_clientSecret = ctx.getString(getIdentifier(ctx,
                        "cafe_clientSecret",
                        "string"));
                // Glink is set up with video recording off, screenshots on, and the widget kept
                // visible when the SDK unloads.
                Glink.init(ctx, cafe_clientId, cafe_clientSecret, cafe_id_int);
                Glink.setUseVideoRecord(ctx, false);
                Glink.setUseScreenshot(ctx, true);
                Glink.showWidgetWhenUnloadSdk(ctx, true);
                // GLINK_CAN_SHOW defaults to true, so the widget appears on first run.
                // userControllerGlink flips this flag, and the change persists across launches.
                if (SP.getBoolean(ctx, Constants.GLINK_CAN_SHOW, true)) {
                    Glink.startWidget(ctx);
                }
                // Each screenshot tap captures the window through screenshot and passes the
                // resulting file URI to Glink's image writer. If saving failed, that path is null.
                Glink.setOnWidgetScreenshotClickListener(new Glink.OnWidgetScreenshotClickListener() {
                    @Override
                    public void onScreenshotClick() {
                        String path = screenshot(ctx);
                        Glink.startImageWrite(ctx, path);
                    }
                });
            }
        }
    }


    /**
     * Toggles the widget. When the stored flag is true (also the default), it stops the widget and
     * stores false; otherwise it starts the widget and stores true. It uses mBaseAct, so
     * setAppInfo or showSignIn must have run first.
     */
    public void userControllerGlink() {
        LogUtil.d(TAG, "userControllerGlink");
        if (SP.getBoolean(mBaseAct, Constants.GLINK_CAN_SHOW, true)) {
            Glink.stopWidget(mBaseAct);
            LogUtil.d(TAG, "userControllerGlink--->stop");
            SP.putBoolean(mBaseAct, Constants.GLINK_CAN_SHOW, false);
        } else {
            Glink.startWidget(mBaseAct);
            LogUtil.d(TAG, "userControllerGlink--->start");
            SP.putBoolean(mBaseAct, Constants.GLINK_CAN_SHOW, true);
        }
    }

    /**
     * Renders the root view's drawing cache to a bitmap and writes it as a PNG in the app's
     * private files directory. Returns the file's URI as a string, or null when creating or
     * writing the file throws IOException.
     */
    private static String screenshot(final Activity activity) {
        String fileUri = null;
        View decorView = activity.getWindow().getDecorView();
        View contentView = decorView.findViewById(android.R.id.content);
        View rootView = contentView.getRootView();
        rootView.setDrawingCacheEnabled(true);
        rootView.buildDrawingCache(true);
        Bitmap screenshot = rootView.getDrawingCache(true);
        // The millisecond suffix separates captures; for example, currentTimeMillis 1234 gives
        // screenshot1234.png.
        String fileName = "screenshot" + System.currentTimeMillis() + ".png";
        try {
            File f = new File(activity.getFilesDir(), fileName);
            f.createNewFile();
            fileUri = f.toURI().toString();
            OutputStream outStream = new FileOutputStream(f);
            // The quality argument 100 has no effect for PNG, which is lossless.
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Disabling the drawing cache afterwards discards it, so the next capture rebuilds it from
        // the current screen.
        rootView.setDrawingCacheEnabled(false);
        return fileUri;
    }


    /**
     * Either signs in silently or opens the sign-in screen. The delegate goes into CometOptions
     * before the branch, so loginCallback can reach it on both paths.
     */
    public void showSignIn(final Activity ctx, SDKTxwyPassport.SignInDelegete delegete) {
        mBaseAct = ctx;
        Intent i;
        boolean autologin = false;

        String sid = SP.getString(ctx, Constants.SID, "");
        String msg = SP.getString(ctx, Constants.LOGIN_MSG, "");

        CometOptions.m_signin_delegete = delegete;

        // Auto-login needs a stored sid and a last sign-in no more than 86400 seconds (24 hours)
        // ago. For example, TIMESTAMP 1000 with now 87400 gives 86400, which is accepted, while
        // now 87401 opens the UI. A missing TIMESTAMP reads as 100.
        if (!TextUtils.isEmpty(sid)) {
            long nowData = System.currentTimeMillis() / 1000;
            long spaceData = nowData - SP.getLong(ctx, Constants.TIMESTAMP, 100);
            if (spaceData <= 86400) {
                autologin = true;
            }
        }

        if (autologin) {
            // Silent path: it shows the message saveSP kept from the last login and runs
            // loginCallback directly. The server is not contacted and loginSuccess is not called.
            XDHelper.showToast(ctx, msg);
            model().loginCallback(ctx);
        } else {
            // Otherwise MainActivity opens for result with request code 1, and autologin is passed
            // as the string "true".
            i = new Intent(ctx, MainActivity.class);
            i.putExtra("autologin", "true");
            ctx.startActivityForResult(i, 1);
        }
    }

    /**
     * Device sign-in tagged with type "zenlelix". It posts the stored ids to /api2/device and
     * hands the reply to processSignin with that inType and an empty third_id, so saveSP takes its
     * zenlelix branch.
     */
    public void signWithXDTwice(final Activity ctx) {
        // The loading dialog shows before the thread starts. It is dismissed on the UI thread once
        // the reply arrives.
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        final String appkey = SP.getString(ctx, Constants.APPKEY, "");
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Timestamp in seconds, captured here and passed to processSignin, which folds it
                // into the reply's signature check.
                final long timestamp = System.currentTimeMillis() / 1000;
                int uid = SP.getInt(ctx, Constants.UID, 0);
                final String type = "zenlelix";
                // sig is computed over the exact string that setPost returns and is appended last.
                // Any field added after getSig is therefore outside it.
                String post = String.format(
                        Locale.CHINESE,
                        "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d&type=%s&l=%s",
                        appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id), CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid, CometUtility.urlencode(type), CometUtility.urlencode(SP.getString(ctx,
                                Constants.LANGUAGE, "")));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, appkey);
                post = post + "&sig=" + sig;

                String url = String.format(Locale.CHINESE, "https://%s/api2/device?",
                        CometOptions.getHost(ctx));
                final JSONObject json = HttpHelper.post(url, post);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        // processSignin runs on the UI thread because it may show dialogs and
                        // toasts.
                        m_obj.processSignin(ctx, json, timestamp, type, "");
                    }
                });
            }
        }).start();
    }


    public void signIn(final Activity ctx, final String username, final String password, final String captcha, final int captcha_identifier) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        // The loading dialog is shown only for a non-zenlelix platform and a name not starting
        // with "@". In other cases it is created but never displayed.
        if (!ThirdParty.isPlatform(ctx, "zenlelix")) {
            if (username.indexOf("@") != 0) {
                mDialog.show();
            }
        }
        new Thread() {
            @Override
            public void run() {

                // Zenlelix route: the credentials go as query parameters of a GET. A reply without
                // errors supplies "user", which becomes the openid for signWithZenlelix.
                if (ThirdParty.isPlatform(ctx, "zenlelix") && username.indexOf("@") != 0) {
                    RequestParams params = new RequestParams();
                    params.put("data[User][username]", username);
                    params.put("data[User][password]", password);
                    params.put("data[User][remember_me]", "true");
                    params.put("captcha", "");
                    params.put("captcha_identifier", "" + captcha_identifier);
                    params.put("twoauth", "true");

                    String post = String.format(Locale.CHINESE,
                            "data[User][username]=%s&data[User][password]=%s" +
                                    "&data[User][remember_me]=%s&captcha=%s&captcha_identifier=%d&twoauth=%s",
                            CometUtility.urlencode(username),
                            CometUtility.urlencode(password), true,
                            CometUtility.urlencode(captcha), captcha_identifier, false);

                    String url = "https://api.xd.com/users/loginService?" + post;
                    final JSONObject json = HttpHelper.get(url);
                    LogUtil.d(TAG, json.toString());
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();

                            try {
                                // A captcha error (needCaptcha present plus that exact error text)
                                // saves the entered name and password under temporary SP keys and
                                // opens the captcha dialog in "login" mode. Any other error is
                                // localised through GameInfo and shown as a toast.
                                if (json.has("needCaptcha") && json.has("error")
                                        && json.getString("error").contentEquals("验证码错误")) {
                                    SP.putString(ctx, "xd_temp_uname", username);
                                    SP.putString(ctx, "xd_temp_password", password);
                                    XDCaptcha captchaDialog = XDCaptcha.getInstance(ctx);
                                    captchaDialog.show("login");
                                } else if (json.has("error")) {
                                    XDHelper.showToast(ctx, GameInfo.getXdLanguage(ctx, json.getString("error")));
                                    return;
                                } else {
                                    signWithZenlelix(ctx, json.getString("user"), username);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (ThirdParty.isPlatform(ctx, "wegames") && username.indexOf("@") != 0) {
                    // Wegames route: the call moves to the UI thread. signWithWegames starts its
                    // own worker, reuses the dialog already showing, and receives the MD5 of the
                    // URL-encoded password rather than the password itself.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            signWithWegames(ctx, username, CometUtility.md5(CometUtility.urlencode(password)), mDialog);
                        }
                    });
                } else {
                    // Passport route, also taken for any name beginning with "@". It sends a
                    // signed post to /api2/signin with binding=1, and processSignin handles the
                    // reply as inType "txwy".
                    final String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                    String m_appid = SP.getString(ctx, Constants.APPID, "");
                    String m_fuid = SP.getString(ctx, Constants.FUID, "");
                    String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
                    final long timestamp = System.currentTimeMillis() / 1000;

                    String post = String.format(
                            Locale.CHINESE,
                            "appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s" +
                                    "&binding=1&imei=%s&mac=%s&l=%s",
                            m_appid,
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring
                                    (1, username.length()) : username),
                            CometUtility.urlencode(password),
                            CometUtility.urlencode(m_fuid),
                            CometUtility.urlencode(dev_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)), CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                    post = CometUtility.setPost(ctx, post);
                    String sig = CometUtility.getSig(post, m_appKey);
                    post = post + "&sig=" + sig;
                    String url = String.format(Locale.CHINESE, "https://%s/api2/signin",
                            CometOptions.getHost(ctx));
                    // HttpHelper.post blocks until the reply arrives, which is why this whole
                    // branch runs inside the worker thread.
                    final JSONObject json = HttpHelper.post(url, post);
                    LogUtil.d(TAG, String.format("%s\r\n%s", url, json.toString()));
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Exchanges a zenlelix openid for a passport session. It posts the openid and username to
     * /api2/zenlelix and passes the reply to processSignin with the openid as third_id, which
     * saveSP stores as XD_OPENID.
     */
    public void signWithZenlelix(final Activity ctx, final String openid, final String username) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");

        new Thread() {
            @Override
            public void run() {
                final long timestamp = System.currentTimeMillis() / 1000;
                // uid is always sent empty on this route.
                String uid = "";
                String post = String.format(
                        Locale.CHINESE,
                        "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s" +
                                "&imei=%s&mac=%s&uid=%s&openid=%s&username=%s&binding=1&l=%s",
                        appid,
                        CometOptions.version,
                        timestamp,
                        CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid, openid, CometUtility.urlencode(username), CometUtility.urlencode(SP
                                .getString(ctx, Constants.LANGUAGE, "")));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;

                String url = String.format(Locale.CHINESE, "https://%s/api2/zenlelix?",
                        CometOptions.getHost(ctx));
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        m_obj.processSignin(ctx, json, timestamp, "zenlelix", openid);
                    }
                });

            }
        }.start();
    }

    /**
     * Registration uses the same three-way split as signIn. Here the wegames branch does not test
     * for a leading "@"; registWegames strips the prefix itself.
     */
    public void registSubmit(final Activity ctx, final String username, final String password, final String confirm) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        if (!ThirdParty.isPlatform(ctx, "zenlelix")) {
            if (username.indexOf("@") != 0) {
                mDialog.show();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Zenlelix registration sends username, password and confirmation in a GET. On
                // success it signs straight in through signWithZenlelix with the returned user
                // value.
                if (ThirdParty.isPlatform(ctx, "zenlelix")) {
                    String post = String.format(Locale.CHINESE,
                            "username=%s&password=%s&confirm=%s",
                            CometUtility.urlencode(username), CometUtility.urlencode(password), CometUtility.urlencode(confirm));

                    String url = "https://api.xd.com/users/registerService?" + post;
                    final JSONObject json = HttpHelper.get(url);
                    LogUtil.d(TAG, json.toString());
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            try {
                                if (json.has("needCaptcha") && json.has("error")
                                        && json.getString("error").contentEquals("验证码错误")) {
                                    // The confirmation is kept alongside name and password, so all
                                    // three entered values are in SP when the captcha dialog opens
                                    // in "register" mode.
                                    SP.putString(ctx, "xd_temp_uname", username);
                                    SP.putString(ctx, "xd_temp_password", password);
                                    SP.putString(ctx, "xd_temp_confirm", confirm);
                                    XDCaptcha captcha = XDCaptcha.getInstance(ctx);
                                    captcha.show("register");
                                } else if (json.has("error")) {
                                    XDHelper.showToast(ctx, GameInfo.getXdLanguage(ctx, json.getString("error")));
                                    return;
                                } else {
                                    signWithZenlelix(ctx, json.getString("user"), username);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } else if (ThirdParty.isPlatform(ctx, "wegames")) {
                    // registWegames performs its HTTP post on the calling thread, so it is called
                    // here inside the worker rather than from the UI thread.
                    registWegames(ctx, username, password, mDialog);
                } else {
                    // Passport registration posts to /api2/reg. A successful reply signs the user
                    // in immediately through processSignin as "txwy".
                    final String m_appKey = SP.getString(ctx, Constants.APPKEY, "");
                    String m_appid = SP.getString(ctx, Constants.APPID, "");
                    String m_fuid = SP.getString(ctx, Constants.FUID, "");
                    String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
                    final long timestamp = System.currentTimeMillis() / 1000;
                    String post = String.format(
                            Locale.CHINESE,
                            "appid=%s&ver=%d&time=%d&username=%s&password=%s&fuid=%s&device_id=%s" +
                                    "&binding=1&imei=%s&mac=%s&l=%s",
                            m_appid,
                            CometOptions.version,
                            timestamp,
                            CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring
                                    (1, username.length()) : username),
                            CometUtility.urlencode(password),
                            CometUtility.urlencode(m_fuid),
                            CometUtility.urlencode(dev_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                    post = CometUtility.setPost(ctx, post);
                    String sig = CometUtility.getSig(post, m_appKey);
                    post = post + "&sig=" + sig;
                    String url = String.format(Locale.CHINESE, "https://%s/api2/reg",
                            CometOptions.getHost(ctx));
                    final JSONObject json = HttpHelper.post(url, post);
                    LogUtil.d(TAG, String.format("%s\r\n%s", url, json.toString()));
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Registers through the wegames API with method user.register. It must run off the UI thread
     * because HttpHelper.post is called inline; only the result handling is posted back. The
     * password is URL-encoded and then MD5-hashed, and that hash is reused for the login that
     * follows.
     */
    private void registWegames(final Activity ctx, String username, String password, final Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->registWegames");
        String url;
        long timestamp = System.currentTimeMillis() / 1000;
        final String md5Password = CometUtility.md5(CometUtility.urlencode(password));
        // Keys appear in alphabetical order (wg_game_code, wg_method, wg_password, wg_time,
        // wg_username). wg_sign is appended after getWegamesSig has computed it over exactly this
        // string.
        String post = String.format(Locale.CHINESE, "wg_game_code=%s&wg_method=user" +
                        ".register&wg_password=%s&wg_time=%s&wg_username=%s",
                CometOptions.getWegamesGameCode(ctx),
                md5Password,
                timestamp,
                CometUtility.urlencode(username.indexOf("@") == 0 ? username.substring
                        (1, username.length()) : username));
        String sig = CometUtility.getWegamesSig(post, CometOptions.getWegamesSecret(ctx));
        post = post + "&wg_sign=" + sig;
        url = String.format(Locale.CHINESE, "https://api.wegames.com.tw/api/");
        final JSONObject json = HttpHelper.post(url, post);
        LogUtil.d(TAG, String.format("%s\r\n%s", url, json.toString()));
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog.dismiss();
                // On success, parseWegamesRegisted logs in at once with the returned username and
                // this same hash.
                m_obj.parseWegamesRegisted(ctx, json, md5Password);
            }
        });
    }


    /**
     * Logs in through the wegames API with an already hashed password. A null dialog is created
     * here, and a given one is shown only if not yet visible. Callers can therefore pass the
     * dialog from an earlier step and keep one spinner across chained calls.
     */
    public void signWithWegames(final Activity ctx, final String username, final String md5Password, Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->signWithWegames");
        if (mDialog == null) {
            mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx
                    .getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        final Dialog finalMDialog = mDialog;
        new Thread() {
            public void run() {
                String post;
                String url;
                long timestamp = System.currentTimeMillis() / 1000;
                post = String.format(Locale.CHINESE, "wg_game_code=%s&wg_method=user.login&wg_password=%s&wg_time=%s&wg_username=%s",
                        CometOptions.getWegamesGameCode(ctx), md5Password, timestamp, CometUtility.urlencode(username));
                String sig = CometUtility.getWegamesSig(post, CometOptions.getWegamesSecret(ctx));
                post = post + "&wg_sign=" + sig;
                url = String.format(Locale.CHINESE, "https://api.wegames.com.tw/api/");
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s\r\n%s", url, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // status 1 continues to wegamesPassport with the returned platform_uid
                            // and an empty type, keeping the dialog open. status 0 shows the
                            // server message and closes it. A missing field raises JSONException,
                            // which closes the dialog and shows the network-failure text.
                            int status = (Integer) json.get("status");
                            String msg = json.get("msg").toString();
                            if (status == 1) {
                                JSONObject obj = json.getJSONObject("data");
                                String platform_uid = obj.get("platform_uid").toString();
                                String existThisGame = obj.get("existThisGame").toString();
                                wegamesPassport(ctx, platform_uid, username, "", finalMDialog);
                            }
                            if (status == 0) {
                                int errcode = json.getInt("errcode");
                                LogUtil.d(TAG, "parseWegamesSign --errcode:" + errcode);
                                XDHelper.showToast(ctx, msg);
                                if (finalMDialog.isShowing()) {
                                    finalMDialog.dismiss();
                                }
                            }
                        } catch (JSONException e) {
                            finalMDialog.dismiss();
                            XDHelper.showToast(ctx, ctx.getResources()
                                    .getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }


    /**
     * Turns a wegames platform uid into a passport session via /api2/wegames. type is "" for
     * password logins and the source name ("facebook" or "google") for third-party ones.
     * processSignin receives the reply as inType "wegames" with the openid as third_id.
     */
    public void wegamesPassport(final Activity ctx, final String openid, final String userName, final String type, Dialog mDialog) {
        LogUtil.d(TAG, "CometPassport-->wegamesPassport");
        if (mDialog == null) {
            mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx.getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        }
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        final Dialog finalMDialog = mDialog;
        new Thread() {
            @Override
            public void run() {

                final long timestamp = System.currentTimeMillis() / 1000;
                String uid = "";
                String post = String.format(
                        Locale.CHINESE,
                        "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s" +
                                "&imei=%s&mac=%s&uid=%s&openid=%s&username=%s&binding=1&l=%s&type=%s",
                        appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid, openid, CometUtility.urlencode(userName), CometUtility.urlencode(SP
                                .getString(ctx, Constants.LANGUAGE, "")), type);
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;
                String url = String.format(Locale.CHINESE, "https://%s/api2/wegames?",
                        CometOptions.getHost(ctx));
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may already have been closed by an earlier step, so it is
                        // checked before dismissal.
                        if (finalMDialog.isShowing()) {
                            finalMDialog.dismiss();
                        }
                        m_obj.processSignin(ctx, json, timestamp, "wegames", openid);
                    }
                });
            }
        }.start();
    }

    /**
     * Third-party login through the wegames API. thirdSource "facebook" sends the stored
     * token-for-business and Facebook id, and "google" sends the stored email and Google openid.
     * Any other source sends both values empty.
     */
    public void wegameThirdPassport(final Activity ctx, final String thirdSource) {
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx
                .getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();
        LogUtil.d(TAG, "CometPassport-->wegameThirdPassport");
        new Thread() {
            @Override
            public void run() {
                long timestamp = System.currentTimeMillis() / 1000;
                String uniqueId = "";
                String openId = "";
                if (TextUtils.equals(thirdSource, "facebook")) {
                    uniqueId = SP.getString(ctx, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, "");
                    openId = SP.getString(ctx, Constants.FACEBOOK_ID, "");
                }
                if (TextUtils.equals(thirdSource, "google")) {
                    uniqueId = SP.getString(ctx, Constants.EMAIL, "");
                    openId = SP.getString(ctx, Constants.GOOGLE_OPENID, "");
                }
                // Keys again appear in alphabetical order, with wg_sign appended after signing.
                // wg_version is fixed at 1.
                String post = String.format(Locale.CHINESE, "wg_game_code=%s&wg_method" +
                                "=user.third&wg_open_id=%s&wg_source=%s&wg_time=%s&wg_unique_id=%s&wg_version=1",
                        CometOptions.getWegamesGameCode(ctx), openId, thirdSource, timestamp, uniqueId);
                String sig = CometUtility.getWegamesSig(post, CometOptions.getWegamesSecret(ctx));
                post = post + "&wg_sign=" + sig;
                String url = String.format(Locale.CHINESE, "https://api.wegames.com.tw/api/");
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s%s\r\n%s", url, post, json.toString()));
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            int status = json.getInt("status");
                            // On status 1 the same dialog is handed to wegamesPassport, which
                            // keeps it showing until the passport reply arrives.
                            if (status == 1) {
                                String platform_uid = json.getJSONObject("data").get("platform_uid").toString();
                                wegamesPassport(ctx, platform_uid, "", thirdSource, mDialog);
                            }
                            if (status == 0) {
                                int errcode = json.getInt("errcode");
                                LogUtil.d(TAG, "parseWegamesSign --errcode:" + errcode);
                                XDHelper.showToast(ctx, json.get("msg").toString());
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                            }

                        } catch (JSONException e) {
                            mDialog.dismiss();
                            XDHelper.showToast(ctx, ctx.getResources()
                                    .getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
                            e.printStackTrace();
                        }

                    }
                });
            }
        }.start();

    }

    /**
     * Guest sign-in: posts the device identifiers and any stored UID (0 when none) to /api2/guest.
     * processSignin receives inType "guest" and sets IS_ALERT_GUEST_LOGIN when the reply's ret is
     * empty.
     */
    public void signWithGuest(final Activity ctx) {
        //loading
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx
                .getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();

        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            public void run() {

                long timestamp = System.currentTimeMillis() / 1000;
                // UID is read on the worker thread, so it reflects SP at the moment the request is
                // built.
                int uid = SP.getInt(ctx, Constants.UID, 0);

                String post = String
                        .format(Locale.CHINESE,
                                "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d&l=%s",
                                appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid),
                                CometUtility.urlencode(device_id),
                                CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                                CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                                uid, CometUtility.urlencode(SP.getString(ctx,
                                        Constants.LANGUAGE, "")));

                String url = String.format(Locale.CHINESE, "https://%s/api2/guest",
                        CometOptions.getHost(ctx));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));

                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();

                        m_obj.processSignin(ctx, json, timestamp, "guest", "");
                    }
                });
            }
        }.start();
    }

    /**
     * Same request as signWithGuest but sent to /api2/device with type "txwy", so a successful
     * reply is saved through saveSP's txwy branch.
     */
    public void signWithDevice(final Activity ctx) {
        //loading
        final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx
                .getString(getIdentifier(ctx, "MSG_LOADING", "string")));
        mDialog.show();

        String appid = SP.getString(ctx, Constants.APPID, "");
        String fuid = SP.getString(ctx, Constants.FUID, "");
        String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            public void run() {

                long timestamp = System.currentTimeMillis() / 1000;
                int uid = SP.getInt(ctx, Constants.UID, 0);
                String type = "txwy";

                String post = String
                        .format(Locale.CHINESE,
                                "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d&l=%s&type=%s",
                                appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid),
                                CometUtility.urlencode(device_id),
                                CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                                CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                                uid, CometUtility.urlencode(SP.getString(ctx,
                                        Constants.LANGUAGE, "")), type);

                String url = String.format(Locale.CHINESE, "https://%s/api2/device",
                        CometOptions.getHost(ctx));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;
                final JSONObject json = HttpHelper.post(url, post);
                LogUtil.d(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));

                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        m_obj.processSignin(ctx, json, timestamp, "txwy", "");
                    }
                });

            }
        }.start();
    }

    /**
     * Google sign-in. On the wegames platform the mEmail argument is not used, and
     * wegameThirdPassport sends the email already in SP. Otherwise the email is posted to
     * /api2/google along with LOGIN_TYPE as isguest.
     */
    public void signWithGoogle(final Activity ctx, final String mEmail) {
        if (ThirdParty.isPlatform(ctx, "wegames")) {
            wegameThirdPassport(ctx, "google");
        } else {
            final String appid = SP.getString(ctx, Constants.APPID, "");
            String fuid = SP.getString(ctx, Constants.FUID, "");
            final String dev_id = SP.getString(ctx, Constants.DEVICEID, "");
            // LOGIN_TYPE is sent as-is; an empty value goes out when none is stored.
            final String is_guest = SP.getString(ctx, Constants.LOGIN_TYPE, "");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    long timestamp = System.currentTimeMillis() / 1000;

                    String post = String.format(
                            Locale.CHINESE,
                            "appid=%s&ver=%d&time=%d&email=%s&fuid=%s&device_id=%s" +
                                    "&binding=1&imei=%s&mac=%s&l=%s&isguest=%s",
                            appid, CometOptions.version, timestamp, mEmail,
                            CometUtility.urlencode(fuid), CometUtility.urlencode(dev_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")),
                            is_guest);

                    post = CometUtility.setPost(ctx, post);
                    String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                    post = post + "&sig=" + sig;

                    String url = String.format(Locale.CHINESE, "https://%s/api2/google?",
                            CometOptions.getHost(ctx));
                    final JSONObject json = HttpHelper.post(url, post);
                    LogUtil.d(TAG, String.format("%s%s\r\n%s", url, post, json.toString()));
                    // This path shows no loading dialog. processSignin gets inType "google" and
                    // the email as third_id, which saveSP stores under EMAIL.
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_obj.processSignin(ctx, json, timestamp, "google", mEmail);
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Facebook sign-in. On wegames the id and token arguments are not used, and the stored
     * Facebook values go through wegameThirdPassport. Otherwise id, access token and stored
     * Facebook app id are posted to /api2/fb, and the id is later saved as FACEBOOK_ID.
     */
    public void signWithFb(final Activity ctx, final String id, final String accesstoken) {
        if (ThirdParty.isPlatform(ctx, "wegames")) {
            model().wegameThirdPassport(ctx, "facebook");
        } else {
            final Dialog mDialog = CustomProgressDialog.createLoadingDialog(ctx, ctx
                    .getString(getIdentifier(ctx, "MSG_LOADING", "string")));
            mDialog.show();
            final String m_fackbook_app_id = SP.getString(ctx, Constants.FACKBOOK_APP_ID, "");
            String appid = SP.getString(ctx, Constants.APPID, "");
            String fuid = SP.getString(ctx, Constants.FUID, "");
            final String device_id = SP.getString(ctx, Constants.DEVICEID, "");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    long timestamp = System.currentTimeMillis() / 1000;
                    String post = String.format(
                            Locale.CHINESE,
                            "appid=%s&ver=%d&time=%d&fbid=%s&fuid=%s&device_id=%s" +
                                    "&binding=1&imei=%s&mac=%s&accesstoken=%s&fbappid=%s&l=%s",
                            appid, CometOptions.version, timestamp, id,
                            CometUtility.urlencode(fuid), CometUtility.urlencode(device_id),
                            CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                            CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                            CometUtility.urlencode(accesstoken), m_fackbook_app_id, CometUtility
                                    .urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));

                    post = CometUtility.setPost(ctx, post);

                    String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                    post = post + "&sig=" + sig;
                    String url = String.format(Locale.CHINESE, "https://%s/api2/fb",
                            CometOptions.getHost(ctx));
                    final JSONObject json = HttpHelper.post(url, post);
                    LogUtil.d(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDialog.dismiss();
                            m_obj.processSignin(ctx, json, timestamp, "facebook", id);
                        }
                    });
                }
            }).start();
        }
    }


    /**
     * Opens third-party payment in a web view instead of calling an API. The charge URL carries
     * app id, server id, mark, level, language, username and passport uid, and the listener is
     * kept in CometOptions.m_payment_delegete.
     */
    public void thirdPay(final FragmentActivity ctx, String svrId, Integer golds,
                         Double totalfee, String mark, Integer level, SDKTxwyPassport.PaymentListener delegete) {

        String appid = SP.getString(ctx, Constants.APPID, "");
        String l = SP.getString(ctx, Constants.LANGUAGE, "");
        int uid = SP.getInt(ctx, Constants.UID, 0);
        String uname = SP.getString(ctx, Constants.USERNAME, "");


        CometOptions.m_payment_delegete = delegete;

        String url = String.format(
                Locale.CHINESE,
                "http://%s/charge.ashx?t=%s&s=%s&mark=%s&level=%d" +
                        "&l=%s&username=%s&passportid=%d&source=sdk",
                CometOptions.getThirdPayHost(ctx), appid, svrId, mark, level, l,
                CometUtility.urlencode(uname), uid);

        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        // The URL reaches CometUtility.webView in a Bundle under "url", the same convention
        // bugReport and userCenter use.
        CometUtility.webView(ctx, bundle);
    }


    /**
     * Binds the current guest account to a third party. "google" starts the Google email lookup;
     * any other value is treated as Facebook. When no Facebook id is stored yet, it is fetched
     * first, and guestbindingwithFB runs in onFinish whether or not the fetch succeeded.
     */
    public static void guestbinding(final Activity ctx, String thirdparty) {
        LogUtil.d(TAG, "sdk:guestbinding" + thirdparty);
        if (thirdparty.equals("google")) {
            GoogleHelper.geteEmail(ctx);
        } else {
            //Facebook
            if (SP.getString(ctx, Constants.FACEBOOK_ID, "").length() == 0) {
                FacebookHelper.me(ctx, new FacebookHelper.FacebookInviteListener() {
                    @Override
                    public void onFinish(boolean success) {
                        model().guestbindingwithFB(ctx);
                    }
                });
            } else {
                model().guestbindingwithFB(ctx);
            }
        }
    }


    /**
     * Posts a Google binding to /api2/guestbindgoogle with the given email, stored uid, fuid and
     * Facebook id, and a freshly computed device id. Only the reply's msg is shown; SP is not
     * changed.
     */
    public void guestbindingwithGoogle(final Activity ctx, final String email) {
        final String m_appid = SP.getString(ctx, Constants.APPID, "");
        final String m_facebook_id = SP.getString(ctx, Constants.FACEBOOK_ID, "");
        final String m_fuid = SP.getString(ctx, Constants.FUID, "");
        final int m_uid = SP.getInt(ctx, Constants.UID, 0);
        final int ver = CometOptions.version;

        new Thread() {
            @Override
            public void run() {

                final long timestamp = System.currentTimeMillis() / 1000;
                final String dev_id = DeviceHelper.getDeviceID(ctx);
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fid=%s&uid" +
                        "=%s&fuid=%s&device_id=%s&email=%s", m_appid, ver, timestamp, m_facebook_id,
                        m_uid, m_fuid, CometUtility.urlencode(dev_id), CometUtility.urlencode(email));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;

                String url = String.format(Locale.CHINESE, "https://%s/api2/guestbindgoogle",
                        CometOptions.getHost(ctx));

                LogUtil.d(TAG, "guestbindgoogle:" + url + "?" + post);
                final JSONObject json = HttpHelper.post(url, post);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reply without msg throws JSONException, which is only logged, so
                        // nothing is shown to the user.
                        try {
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Facebook binding to /api2/guestbinding. The request matches the Google variant except that
     * there is no email field, and only the reply's msg is shown.
     */
    public void guestbindingwithFB(final Activity ctx) {
        final String m_appid = SP.getString(ctx, Constants.APPID, "");
        final String m_facebook_id = SP.getString(ctx, Constants.FACEBOOK_ID, "");
        final String m_fuid = SP.getString(ctx, Constants.FUID, "");
        final int m_uid = SP.getInt(ctx, Constants.UID, 0);
        final int ver = CometOptions.version;

        new Thread() {
            @Override
            public void run() {

                final long timestamp = System.currentTimeMillis() / 1000;
                final String dev_id = DeviceHelper.getDeviceID(ctx);
                String post = String.format(Locale.CHINESE, "appid=%s&ver=%d&time=%d&fid=%s&uid=%s&fuid=%s&device_id=%s", m_appid,
                        ver, timestamp, m_facebook_id, m_uid, m_fuid, CometUtility.urlencode(dev_id));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;

                String url = String.format(Locale.CHINESE, "https://%s/api2/guestbinding",
                        CometOptions.getHost(ctx));

                LogUtil.d(TAG, "guestbindingwithFB:" + url + "?" + post);
                final JSONObject json = HttpHelper.post(url, post);
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String msg = json.getString("msg");
                            XDHelper.showToast(ctx, msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }.start();

    }


    /**
     * Opens the support page in a web view. The server id is persisted as SERVER_ID first. The URL
     * carries identity fields signed by getBugReportSig plus an info string describing the device.
     */
    public void bugReport(final FragmentActivity ctx, String svrId, String nickname, String version) {
        SP.putString(ctx, Constants.SERVER_ID, svrId);

        final long timestamp = System.currentTimeMillis() / 1000;
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String uid = SP.getInt(ctx, Constants.UID, 0) + "";
        final String uname = SP.getString(ctx, Constants.USERNAME, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String language = SP.getString(ctx, Constants.LANGUAGE, "");
        final String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        final String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";
        final String platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
        final String platform_uname = SP.getString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, "");

        final String appver = String.format(Locale.CHINESE, "%s",
                CometUtility.getVersion(ctx));
        final String buildnumber = String.format(Locale.CHINESE, "%s",
                CometUtility.getVersionCode(ctx));
        // The signature covers server id, nickname, timestamp, app id, uid and username; the other
        // query fields are outside it.
        String sig = CometUtility.getBugReportSig(ctx, svrId, nickname,
                timestamp, appid, uid, uname);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Resolution is formatted as width_height in pixels, for example 1080_1920. os combines
        // model, release and codename.
        String fbl = String.format(Locale.CHINESE, "%d_%d", displayMetrics.widthPixels,
                displayMetrics.heightPixels);
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE,
                Build.VERSION.CODENAME);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // info is a pipe-separated key=value list that is URL-encoded here. It is encoded again
        // when inserted into the URL, so it arrives double-encoded. mem is always sent as 0.
        String info = "";
        try {
            info = URLEncoder.encode(String.format(Locale.CHINESE,
                    "system=ANDROID" +
                            "|fbl=%s" +
                            "|deviceID=%s" +
                            "|fuid=%s" +
                            "|os=%s" +
                            "|cpu=%s" +
                            "|mem=%s" +
                            "|ver=%s", fbl, DeviceHelper.getDeviceID(ctx), fuid, os, cpu, 0,
                    version), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String m_info = info;
        new Thread() {
            public void run() {

                String url = String.format(
                        Locale.CHINESE,
                        "http://%s/?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s" +
                                "&sig=%s&time=%d&i=%s&l=%s&xd_uname=%s&xd_uid=%s&platform_uid=%s&platform_uname=%s&appver=%s&buildnumber=%s",
                        CometOptions.getServiceCenterHost(ctx), appid, svrId, uid, CometUtility.urlencode(uname),
                        CometUtility.urlencode(nickname), CometUtility.urlencode(sig), timestamp,
                        CometUtility.urlencode(m_info), language, CometUtility.urlencode(xd_uname),
                        CometUtility.urlencode(xd_uid), CometUtility.urlencode(platform_uid)
                        , CometUtility.urlencode(platform_uname), CometUtility.urlencode(appver),
                        CometUtility.urlencode(buildnumber));

                // The finished URL goes to CometUtility.webView in a Bundle under "url".
                Bundle bundle = new Bundle();
                bundle.putString("url", url);

                CometUtility.webView(ctx, bundle);
            }
        }.start();
    }

    /**
     * Same flow as bugReport, but against the user-center host, and info also carries the device
     * locale as sysln.
     */
    public void userCenter(final FragmentActivity ctx, String svrId, String nickname, String version) {

        SP.putString(ctx, Constants.SERVER_ID, svrId);

        final long timestamp = System.currentTimeMillis() / 1000;
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String uid = SP.getInt(ctx, Constants.UID, 0) + "";
        final String uname = SP.getString(ctx, Constants.USERNAME, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String language = SP.getString(ctx, Constants.LANGUAGE, "");
        final String xd_uname = SP.getString(ctx, Constants.XD_UNAME, "");
        final String xd_uid = SP.getInt(ctx, Constants.XD_UID, 0) + "";
        String sig = CometUtility.getBugReportSig(ctx, svrId, nickname, timestamp, appid, uid, uname);
        final String platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
        final String platform_uname = SP.getString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, "");
        final String appver = String.format(Locale.CHINESE, "%s",
                CometUtility.getVersion(ctx));
        final String buildnumber = String.format(Locale.CHINESE, "%s",
                CometUtility.getVersionCode(ctx));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        String fbl = String.format(Locale.CHINESE, "%d_%d", displayMetrics.widthPixels, displayMetrics.heightPixels);
        String os = String.format(Locale.CHINESE, "%s %s(%s)", Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);

        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        Configuration config = ctx.getResources().getConfiguration();
        Locale locale = config.locale;
        // Locale is rendered as language_country, for example "zh_TW". An empty country gives a
        // trailing underscore, as in "en_".
        String sysln = locale.getLanguage() + "_" + locale.getCountry();

        String info = "";
        try {
            info = URLEncoder.encode(String.format(Locale.CHINESE,
                    "system=ANDROID" +
                            "|fbl=%s" +
                            "|deviceID=%s" +
                            "|fuid=%s" +
                            "|os=%s" +
                            "|cpu=%s" +
                            "|mem=%s" +
                            "|ver=%s" +
                            "|sysln=%s", fbl, DeviceHelper.getDeviceID(ctx), fuid, os, cpu, 0, version, sysln), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        final String m_info = info;
        new Thread() {
            public void run() {

                String url = String.format(
                        Locale.CHINESE,
                        "http://%s?appid=%s&s=%s&uid=%s&uname=%s&nickname=%s" +
                                "&sig=%s&time=%d&i=%s&l=%s&xd_uname=%s&xd_uid=%s&platform_uid=%s&platform_uname=%s&appver=%s&buildnumber=%s",
                        CometOptions.getUserCenterHost(ctx), appid, svrId, uid, CometUtility.urlencode(uname),
                        CometUtility.urlencode(nickname), CometUtility.urlencode(sig), timestamp,
                        CometUtility.urlencode(m_info), language, CometUtility.urlencode(xd_uname),
                        CometUtility.urlencode(xd_uid), CometUtility.urlencode(platform_uid),
                        CometUtility.urlencode(platform_uname), CometUtility.urlencode(appver),
                        CometUtility.urlencode(buildnumber));

                Bundle bundle = new Bundle();
                bundle.putString("url", url);

                CometUtility.webView(ctx, bundle);
            }
        }.start();
    }

    /**
     * Opens an external browser page. Its sign is the MD5 of app id, uid, timestamp and a fixed
     * suffix concatenated in that order. For example, appid "7", uid 5 and time 100 hash "75100"
     * followed by the suffix.
     */
    public void iLikeWithSvrID(final Activity ctx, String svrId, String nickname) {
        String m_appid = SP.getString(ctx, Constants.APPID, "");
        String language = SP.getString(ctx, Constants.LANGUAGE, "");
        int uid = SP.getInt(ctx, Constants.UID, 0);
        long timestamp = System.currentTimeMillis() / 1000;

        String sign = CometUtility.md5(m_appid + uid + timestamp + "Jefsbgd");

        String url = "";
        try {
            String arg = "https://apps.passport.example/interfaces/fb_hd.aspx?appid=%s&svrid=%s&nickname=%s&l=%s&time=%d&uid=%d&sign=%s";


            url = String.format(Locale.CHINESE, arg, m_appid, svrId,
                    CometUtility.urlencode(nickname), language, timestamp, uid, sign);

        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "url:" + url);
        Uri uri = Uri.parse(url);
        // CometUtility.startBrower opens the page outside the SDK rather than in the web view.
        CometUtility.startBrower(ctx, uri);
    }

    /**
     * Blocking startup handshake with /api2/init, called from setAppInfo's worker thread. Any
     * other caller must also keep it off the UI thread, because HttpHelper.post runs inline. It
     * checks the stored sid, caches server settings in SP, and may queue an update dialog.
     */
    public void init(final Activity ctx) {
        final long timestamp = System.currentTimeMillis() / 1000;
        final String sid = SP.getString(ctx, Constants.SID, "");
        // ver is formatted with %s here instead of the %d used elsewhere; both render the integer
        // version as the same text.
        String post = String.format(
                Locale.CHINESE,
                "appid=%s&ver=%s&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&sid=%s&l=%s",
                SP.getString(ctx, Constants.APPID, ""),
                CometOptions.version,
                timestamp,
                SP.getString(ctx, Constants.FUID, ""),
                SP.getString(ctx, Constants.DEVICEID, ""),
                CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)), sid, CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
        post = CometUtility.setPost(ctx, post);
        String url = String.format(Locale.CHINESE, "https://%s/api2/init",
                CometOptions.getHost(ctx));
        String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
        post = post + "&sig=" + sig;
        final JSONObject json = HttpHelper.post(url, post);
        String update_url = "";
        String update_msg = "";
        int update_code = 0;

        try {
            String r = json.getString("ret");
            // An empty ret together with an empty sid in the reply clears the saved sid and every
            // session key, so the next showSignIn cannot auto-login. getString throws when either
            // key is missing, which skips all the steps below, including the update dialog.
            if (r.equals("") && TextUtils.isEmpty(json.getString("sid"))) {
                SP.remove(ctx, Constants.SID);
                clearSP(ctx);
            }

            // Each setting is written only when present, so values cached by an earlier run
            // survive when the server omits them.
            if (json.has("update_code")) {
                update_code = Integer.parseInt(json.get("update_code").toString());
                SP.putInt(ctx, Constants.UPDATE_CODE, update_code);
            }
            if (json.has("update_url")) {
                update_url = json.get("update_url").toString();
                SP.putString(ctx, Constants.UPDATE_URL, update_url);
            }
            if (json.has("update_msg")) {
                update_msg = json.get("update_msg").toString();
                SP.putString(ctx, Constants.UPDATE_MSG, update_msg);
            }
            if (json.has("pubkey")) {
                String pubkey = json.get("pubkey").toString();
                SP.putString(ctx, Constants.PUBKEY, pubkey);
            }
            if (json.has("thirdpay")) {
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));
            }
            if (json.has("thirdpaylevel")) {
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
            }
            if (json.has("xd_uid")) {
                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
            }
            if (json.has("web_payment_level")) {
                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
            }

            ctx.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // update_code 0 shows nothing. Code 1 offers confirm (opens UPDATE_URL in a
                    // browser) and cancel; code 2 offers confirm only. Both dialogs ignore touches
                    // outside but can still be cancelled with back, because setCancelable is true.
                    // The code is read from SP, so a value cached by an earlier run applies when
                    // this reply omitted it.
                    if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 0) {
                    } else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(
                                ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION",
                                        "string"))).setMessage(
                                SP.getString(ctx, Constants.UPDATE_MSG, "")).setCancelable(true)
                                .setPositiveButton(
                                        ctx.getString(getIdentifier(ctx,
                                                "MESSAGE_UPDATE_CONFIRM",
                                                "string")),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialoginterface, int i) {
                                                CometUtility.startBrower(
                                                        ctx,
                                                        Uri.parse(SP.getString(
                                                                ctx,
                                                                Constants.UPDATE_URL,
                                                                "")));

                                            }
                                        })
                                .setNegativeButton(
                                        ctx.getString(getIdentifier(ctx,
                                                "MESSAGE_UPDATE_CANCEL",
                                                "string")),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialoginterface, int i) {

                                            }
                                        });
                        AlertDialog mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    } else if (SP.getInt(ctx, Constants.UPDATE_CODE, 0) == 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle(
                                ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION",
                                        "string"))).setMessage(
                                SP.getString(ctx, Constants.UPDATE_MSG, "")).setCancelable(true)
                                .setPositiveButton(
                                        ctx.getString(getIdentifier(ctx,
                                                "MESSAGE_UPDATE_CONFIRM",
                                                "string")),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialoginterface, int i) {
                                                CometUtility.startBrower(
                                                        ctx,
                                                        Uri.parse(SP.getString(
                                                                ctx,
                                                                Constants.UPDATE_URL,
                                                                "")));
                                            }
                                        });
                        AlertDialog mDialog = builder.create();
                        mDialog.setCanceledOnTouchOutside(false);
                        mDialog.show();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The full request and reply are logged last, after any update dialog has been queued.
        LogUtil.d(TAG, String.format("%s?%s\r\n%s", url, post, json.toString()));
    }

    /**
     * Copies the fields of a verified sign-in reply into SP, each one only when present. It then
     * records inType and the request timestamp that showSignIn uses for its 24-hour auto-login
     * check. The per-type branches store the third-party id and the remembered login name.
     */
    private void saveSP(Activity ctx, JSONObject json, String inType, Long timestamp, String third_id) {
        int uid = 0;
        String uname = "";
        String msg = "";

        try {
            if (json.has("uid")) {
                uid = json.getInt("uid");
                SP.putInt(ctx, Constants.UID, uid);

            }

            if (json.has("thirdpay")) {
                SP.putInt(ctx, Constants.THIRD_PAY, json.getInt("thirdpay"));

            }
            if (json.has("thirdpaylevel")) {
                SP.putInt(ctx, Constants.THIRD_PAY_LEVEL, json.getInt("thirdpaylevel"));
            }


            if (json.has("xd_uname")) {
                SP.putString(ctx, Constants.XD_UNAME, json.getString("xd_uname"));
            }
            if (json.has("xd_uid")) {
                SP.putInt(ctx, Constants.XD_UID, json.getInt("xd_uid"));
            }
            if (json.has("web_payment_level")) {
                SP.putInt(ctx, Constants.WEB_PAYMENT_LEVEL, json.getInt("web_payment_level"));
            }

            if (json.has("username")) {
                uname = json.getString("username");
                SP.putString(ctx, Constants.USERNAME, uname);
            }
            if (json.has("sid")) {
                String sid = json.getString("sid");
                SP.putString(ctx, Constants.SID, sid);
            }

            if (json.has("nickname")) {
                SP.putString(ctx, Constants.USERNAME, json.getString("username"));
            }
            if (json.has("isBindPhoneNum")) {
                SP.putBoolean(ctx, Constants.IS_BINDPHONENUM, json.getBoolean("isBindPhoneNum"));
            }
            if (json.has("pubkey")) {
                SP.putString(ctx, Constants.PUBKEY, json.getString("pubkey"));
            }
            if (json.has("msg")) {
                msg = json.getString("msg");
                SP.putString(ctx, Constants.LOGIN_MSG, msg);
            }
            if (json.has("storeReview")) {
                SP.putInt(ctx, Constants.STORE_REVIEW, json.getInt("storeReview"));
            }
            if (json.has("platform_uid")) {
                SP.putString(ctx, Constants.WEGAMES_PLATFORM_UID, json.getString("platform_uid"));
            }
            if (json.has("platform_uname")) {
                SP.putString(ctx, Constants.WEGAMES_PLATFORM_USERNAME, json.getString("platform_uname"));
            }

            // Written on every successful sign-in, so the auto-login window restarts each time.
            SP.putString(ctx, Constants.INTYPE, inType);
            SP.putLong(ctx, Constants.TIMESTAMP, timestamp);
            if (inType.equals("google")) {
                SP.putString(ctx, Constants.EMAIL, third_id);
            }
            if (inType.equals("facebook")) {
                SP.putString(ctx, Constants.FACEBOOK_ID, third_id);
            }

            // A zenlelix reply without xd_uname throws JSONException here. The common fields above
            // are already saved by then, and the exception is only logged.
            if (inType.equals("zenlelix")) {
                SP.putString(ctx, Constants.XD_OPENID, third_id);
                SP.putString(ctx, Constants.LOGIN_UNAME, json.getString("xd_uname"));
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("xd_uname"));
            }
            // txwy logins remember the username, and when a sid is present they store
            // CometUtility.calcBind of it as LOGIN_PASSWORD.
            if (inType.equals("txwy") && json.has("username")) {
                SP.putString(ctx, Constants.LOGIN_UNAME, json.getString("username"));
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("username"));
                if (json.has("sid")) {
                    String sid = json.getString("sid");
                    SP.putString(ctx, Constants.LOGIN_PASSWORD, CometUtility.calcBind(sid));
                }
            }
            // endsWith matches "wegames"; the reply must then contain platform_uname, or the
            // JSONException below is logged.
            if (inType.endsWith("wegames")) {
                SP.putString(ctx, Constants.LAST_LOGIN_NAME, json.getString("platform_uname"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Signs out locally by clearing session keys, removing INTYPE and logging out of Facebook. No
     * request is sent to the server.
     */
    public void signOut(Activity ctx) {
        clearSP(ctx);
        SP.remove(ctx, Constants.INTYPE);
        FacebookHelper.model().logout();

        LogUtil.d(TAG, "SIGN_OUT");
    }

    /**
     * Removes only per-session keys. APPID, APPKEY, FUID, DEVICEID, LANGUAGE, TIMESTAMP and the
     * remembered login names stay, so removing SID is what stops showSignIn from auto-logging in.
     */
    private void clearSP(Activity ctx) {
        SP.remove(ctx, Constants.NOTFIRST);
        SP.remove(ctx, Constants.THIRD_PAY);
        SP.remove(ctx, Constants.THIRD_PAY_LEVEL);
        SP.remove(ctx, Constants.GOOGLE_THIRDPAY);
        SP.remove(ctx, Constants.WEB_PAYMENT_LEVEL);
        SP.remove(ctx, Constants.SID);
        SP.remove(ctx, Constants.USERNAME);
        SP.remove(ctx, Constants.UID);

        SP.remove(ctx, Constants.PASSPORT);
        SP.remove(ctx, Constants.IS_BINDPHONENUM);
        SP.remove(ctx, Constants.XD_UID);
        SP.remove(ctx, Constants.XD_UNAME);
        SP.remove(ctx, Constants.INVITER_UID);
        SP.remove(ctx, Constants.STORE_REVIEW);
        SP.remove(ctx, Constants.IS_GUEST_LOGIN);
        SP.remove(ctx, Constants.WEGAMES_PLATFORM_UID);
        SP.remove(ctx, Constants.WEGAMES_PLATFORM_USERNAME);
        SP.remove(ctx, Constants.LOGIN_PASSWORD_TEXT);
    }


    /**
     * Returns null when no UID is stored, since 0 means not signed in. Otherwise it returns a
     * fresh snapshot of the session read from SP. A null ctx is only logged and is still passed to
     * SP.
     */
    public SDKTxwyPassportInfo getPassportInfo(Activity ctx) {
        SDKTxwyPassportInfo m_passport_info = null;

        if (ctx == null) {
            LogUtil.d(TAG, "ctx == null");
        }
        if (SP.getInt(ctx, Constants.UID, 0) == 0) {
            m_passport_info = null;
        } else {
            m_passport_info = new SDKTxwyPassportInfo();
            m_passport_info.sid = SP.getString(ctx, Constants.SID, "");
            m_passport_info.uid = SP.getInt(ctx, Constants.UID, 0);
            m_passport_info.uname = SP.getString(ctx, Constants.USERNAME, "");
            m_passport_info.isGuest = SP.getBoolean(ctx, Constants.IS_GUEST_LOGIN, false);
            m_passport_info.isBindPhoneNum = SP.getBoolean(ctx, Constants.IS_BINDPHONENUM, false);
            m_passport_info.platform_uid = SP.getString(ctx, Constants.WEGAMES_PLATFORM_UID, "");
            LogUtil.d(TAG, "getPassportInfo--platform_uid: " + m_passport_info.platform_uid);
        }

        return m_passport_info;
    }

    /**
     * Persists the host's app id, key and fuid plus a device id from DeviceHelper. facebook_app_id
     * must exist as a string resource, or getString throws Resources.NotFoundException because
     * getIdentifier returns 0.
     */
    private void saveInit(Activity ctx, String appId, String AppKey, String fuid) {
        String m_fackbook_app_id = ctx.getString(getIdentifier(ctx, "facebook_app_id",
                "string"));
        String dev_id = DeviceHelper.getDeviceID(ctx);

        SP.putString(ctx, Constants.APPID, appId);
        SP.putString(ctx, Constants.APPKEY, AppKey);
        SP.putString(ctx, Constants.FUID, fuid);
        SP.putString(ctx, Constants.DEVICEID, dev_id);
        SP.putString(ctx, Constants.FACKBOOK_APP_ID, m_fackbook_app_id);
    }


    /**
     * Looks up a resource by name in the app's own package; Resources.getIdentifier returns 0 when
     * no such resource exists.
     */
    public static int getIdentifier(Activity ctx, String name, String defType) {
        return ctx.getApplicationContext().getResources()
                .getIdentifier(name, defType, ctx.getPackageName());
    }

    /**
     * Handles every passport sign-in reply. It reads ret (an empty string means 0), msg, sign and
     * time, and for ret 0, 92001 and 32203 also uid, username, pid and passport, then checks sign
     * before acting. A missing key or a non-numeric ret shows the network-failure toast and
     * returns.
     */
    private void processSignin(final Activity ctx, JSONObject json, long timestamp, String inType, String third_id) {
        String r = "";
        String msg = "";
        String sign = "";
        String time = "";
        String uid = "";
        String uname = "";
        String pid = "";
        String passport = "";
        int ret = 0;
        try {
            // get(...).toString() accepts ret as either a JSON number or a string, so 0 and "0"
            // give the same r.
            r = json.get("ret").toString();
            if (r.length() == 0) {
                ret = 0;
                // An empty ret on a guest reply sets IS_ALERT_GUEST_LOGIN, and this happens before
                // the signature is checked.
                if (TextUtils.equals(inType, "guest")) {
                    SP.putBoolean(ctx, Constants.IS_ALERT_GUEST_LOGIN, true);
                }
            } else {
                ret = Integer.parseInt(r);
            }
            msg = json.get("msg").toString();
            sign = json.get("sign").toString();
            time = json.get("time").toString();
            if (ret == 0 || ret == 92001 || ret == 32203) {
                uid = json.get("uid").toString();
                uname = json.get("username").toString();
                pid = json.get("pid").toString();
                passport = json.get("passport").toString();
                // An empty pid marks the session as guest; this flag is also set before
                // verification.
                if (TextUtils.isEmpty(pid)) {
                    SP.putBoolean(ctx, Constants.IS_GUEST_LOGIN, true);
                }
            }
        } catch (NumberFormatException nfe) {
            XDHelper.showToast(ctx, ctx.getResources()
                    .getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            nfe.printStackTrace();
            return;
        } catch (JSONException e) {
            XDHelper.showToast(ctx, ctx.getResources()
                    .getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e.printStackTrace();
            return;
        }
        // The expected sign is md5(md5(data) + fixed suffix), where data concatenates request
        // timestamp, reply time, raw ret, uid, username, pid and passport. For example, timestamp
        // 12, time "34", ret "", uid "5", username "a", pid "" and passport "p" give data
        // "12345ap". Fields not read for a given ret stay empty inside data.
        String data = String.format(Locale.CHINESE, "%d%s%s%s%s%s%s", timestamp,
                time, r, uid, uname, pid, passport);
        String step1 = String.format(Locale.CHINESE, "%s%s", CometUtility.md5(data), "ghjEfdgs");
        String step2 = CometUtility.md5(step1);
        // On a mismatch only a toast is shown; nothing is saved and no callback runs.
        if (!step2.equals(sign)) {
            XDHelper.showToast(ctx, ctx.getString(getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
        } else if (ret != 0) {
            // ret 92001 shows a dialog whose confirm button ends the process with System.exit(0).
            if (ret == 92001) {
                AlertDialog alertDialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)

                        .setMessage(
                                ctx.getString(getIdentifier(ctx, "ERROR_QUIT_INFO", "string")))
                        .setPositiveButton(
                                ctx.getString(getIdentifier(ctx, "ERROR_CONFIRM", "string")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        System.exit(0);
                                    }
                                }
                        ).create();
                alertDialog.show();
            } else if (ret == 32203) {
                // ret 32203 shows the server message in a dialog with a no-op ok button. Any other
                // nonzero ret shows msg as a toast.
                AlertDialog alertDialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage(msg)
                        .setPositiveButton("ok",                //button for positive response
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }                       //listener for positive response
                                }
                        ).create();
                alertDialog.show();
            } else {
                try {
                    XDHelper.showToast(ctx, json.get("msg").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {

            // Only a verified ret 0 gets here. Fields are saved first, then alertDialog decides
            // whether an update prompt comes before the login callbacks.
            saveSP(ctx, json, inType, timestamp, third_id);
            alertDialog(ctx, msg);
        }
    }

    /**
     * Handles the wegames registration reply on the UI thread. status 1 logs in at once with the
     * returned username and the same password hash, and signWithWegames creates a new dialog
     * because null is passed. status 0 with errcode 1003 shows the signature-failure text; other
     * codes show the server message.
     */
    private void parseWegamesRegisted(Activity ctx, JSONObject json, final String md5Password) {
        try {
            int status = (Integer) json.get("status");
            String msg = json.get("msg").toString();
            if (status == 1) {
                JSONObject obj = json.getJSONObject("data");
                String platform_uid = obj.get("platform_uid").toString();
                final String username = obj.get("username").toString();
                signWithWegames(ctx, username, md5Password, null);
            }
            if (status == 0) {
                int errcode = json.getInt("errcode");
                if (errcode == 1003) {
                    XDHelper.showToast(ctx, ctx.getString
                            (getIdentifier(ctx, "ERROR_SIGNAUTH_FAILED", "string")));
                } else {
                    XDHelper.showToast(ctx, json.get("msg").toString());
                }
            }
        } catch (JSONException e) {
            XDHelper.showToast(ctx, ctx.getResources()
                    .getString(XDHelper.getIdentifier(ctx, "ERROR_NETWORD_FAILED", "string")));
            e.printStackTrace();
        }

    }


    /**
     * Completes a verified login, possibly behind an update prompt. Code 0 calls loginCallback and
     * then loginSuccess at once. Code 1 calls both after either button, and its confirm button
     * also opens UPDATE_URL. Code 2 only opens the URL, so neither callback runs on that path.
     */
    private void alertDialog(final Activity ctx, final String msg) {

        // These values are the ones init cached in SP, not fields of the sign-in reply.
        final int m_update_code = SP.getInt(ctx, Constants.UPDATE_CODE, 0);
        final String m_update_url = SP.getString(ctx, Constants.UPDATE_URL, "");
        final String m_update_msg = SP.getString(ctx, Constants.UPDATE_MSG, "");

        if (m_update_code == 0) {
            model().loginCallback(ctx);
            model().loginSuccess(ctx, msg);
        } else if (m_update_code == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                    .setMessage(m_update_msg).setCancelable(true)
                    .setPositiveButton(ctx.getString(getIdentifier( ctx, "MESSAGE_UPDATE_CONFIRM", "string")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    CometUtility.startBrower(ctx,
                                            Uri.parse(m_update_url));
                                    model().loginCallback(ctx);
                                    model().loginSuccess(ctx, msg);
                                }
                            })
                    .setNegativeButton(
                            ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CANCEL", "string")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    model().loginCallback(ctx);
                                    model().loginSuccess(ctx, msg);
                                }
                            });

            AlertDialog mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        } else if (m_update_code == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_VERSION", "string")))
                    .setMessage(m_update_msg).setCancelable(true)
                    .setPositiveButton(
                            ctx.getString(getIdentifier(ctx, "MESSAGE_UPDATE_CONFIRM", "string")),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialoginterface, int i) {
                                    CometUtility.startBrower(ctx,
                                            Uri.parse(m_update_url));
                                }
                            });

            AlertDialog mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }


    /**
     * Notifies third-party trackers and then the host's sign-in delegate. With no delegate stored,
     * the quit-info text is shown as a toast instead. A payment helper bound to mBaseAct is
     * created only when IabPayment has no instance yet, and init and rePayment run on it.
     */
    public void loginCallback(Activity ctx) {
        ThirdParty.didSignIn(ctx);
        LogUtil.d(TAG, "sdk txwyDidPassport start");
        if (CometOptions.m_signin_delegete != null) {
            CometOptions.m_signin_delegete.txwyDidPassport();
        } else {
            XDHelper.showToast(ctx, ctx.getString(getIdentifier( ctx, "ERROR_QUIT_INFO", "string")));
        }

        if (IabPayment.getInstance() == null) {
            IabPayment helper = new IabPayment(mBaseAct);
            helper.init();
            helper.rePayment();
        }

        LogUtil.d(TAG, "sdk txwyDidPassport end");
    }

    /**
     * Shows the store-review alert when STORE_REVIEW is 1, starts the push-content fetch, finishes
     * ctx, then shows msg as a toast. The toast still uses the finished ctx as its context.
     */
    private void loginSuccess(Activity ctx, String msg) {
        if (mBaseAct != null) {
            if (SP.getInt(mBaseAct, Constants.STORE_REVIEW, 0) == 1) {
                XDHelper.showReviewAlert(mBaseAct, false);
            }
        }
        // Push content is fetched with mBaseAct rather than ctx, and a null mBaseAct makes
        // getPushContent return at once.
        getPushContent(mBaseAct);
        if (ctx != null) {
            ctx.finish();
        }

        XDHelper.showToast(ctx, msg);
    }

    /**
     * Fetches push content on a worker thread with a signed GET and caches the whole JSON reply as
     * a string under PUSH_CONTENT. A null reply leaves the previous value. Nothing happens when
     * ctx is null.
     */
    private void getPushContent(final Activity ctx) {
        if (ctx == null) {
            return;
        }
        final String appid = SP.getString(ctx, Constants.APPID, "");
        final String fuid = SP.getString(ctx, Constants.FUID, "");
        final String device_id = SP.getString(ctx, Constants.DEVICEID, "");
        new Thread() {
            @Override
            public void run() {

                long timestamp = System.currentTimeMillis() / 1000;
                // UID is read on the worker thread after saveSP has stored it, so the request
                // carries the new session's uid.
                int uid = SP.getInt(ctx, Constants.UID, 0);

                String post = String.format(Locale.CHINESE,
                        "appid=%s&ver=%d&time=%d&fuid=%s&device_id=%s&imei=%s&mac=%s&uid=%d&l=%s",
                        appid, CometOptions.version, timestamp, CometUtility.urlencode(fuid),
                        CometUtility.urlencode(device_id),
                        CometUtility.urlencode(CometUtility.getIMEI(ctx)),
                        CometUtility.urlencode(CometUtility.getLocalMacAddress(ctx)),
                        uid, CometUtility.urlencode(SP.getString(ctx, Constants.LANGUAGE, "")));
                post = CometUtility.setPost(ctx, post);
                String sig = CometUtility.getSig(post, SP.getString(ctx, Constants.APPKEY, ""));
                post = post + "&sig=" + sig;
                // The signed form string becomes the query of a GET rather than a POST body.
                post = String.format("%s?%s", "http://push.passport.example/opts/data.php", post);
                JSONObject json = HttpHelper.get(post);
                if (json != null) {
                    String strPush = json.toString();
                    LogUtil.d("sdk push", strPush);
                    SP.putString(ctx, Constants.PUSH_CONTENT, strPush);
                }
            }
        }.start();
    }
}
