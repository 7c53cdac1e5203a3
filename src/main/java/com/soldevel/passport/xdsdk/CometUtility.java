/*
 * Static helpers shared across the SDK: URL encoding, MD5 hex digests and the signatures built on
 * them, device and package facts, a query builder that appends device fields, browser and web-view
 * launchers, locale switching, a pay-method dialog and a stored-login check. Every signing method
 * goes through md5, and getSig adds HMAC-SHA1 and Base64 on top. setLanguage and
 * setDefaultLanguage share the saved Constants.LANGUAGE code and CometOptions.lang: setLanguage
 * writes both, while setDefaultLanguage reads CometOptions.lang and saves a code only when none is
 * stored.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.IabPayment;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.fragment.WebViewsShow;
import com.soldevel.passport.xdsdk.utils.SP;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CometUtility {
    /**
     * Null or empty input gives an empty string; otherwise UTF-8 form encoding applies, e.g. a b&c
     * becomes a+b%26c. If the charset were unsupported, the input would come back unchanged.
     */
    public static String urlencode(String s) {
        String encode = s;
        try {
            try {
                encode = (s == null || s.length() == 0) ? "" : URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        } catch (Exception e) {
            encode = "";
        }
        return encode;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's UTF-8 bytes; a null argument
     * throws NullPointerException.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
            for (byte aMessageDigest : messageDigest) {
                // Masking reads each byte as 0 to 255, and values below 16 get a leading zero so
                // every byte takes two digits, e.g. 10 prints as 0a rather than a.
                if ((aMessageDigest & 0xFF) < 0x10)
                    hexString.append("0");
                hexString.append(Integer.toHexString(aMessageDigest & 0xFF));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    /**
     * Hashes the pipe-joined fields ending in a fixed salt, then hashes that hex digest with ts
     * appended in decimal, so a checker must join the same fields in the same order.
     */
    public static String getBugReportSig(Context context, String svrid, String svrname, long ts, String appid, String roleid, String nickname) {
        String str = appid + "|" + svrid + "|" + roleid + "|" + nickname + "|" + svrname + "|BUG_REPORT_SALT";
        return md5(md5(str) + ts);
    }

    // HMAC-SHA1 over the url-encoded query, keyed with a salted double md5 of the app key
    public static String getSig(long ts, String appid, String appkey) {
        // The whole string, including the = and & signs, is url-encoded before signing, so appid=x
        // is signed as appid%3Dx.
        String plainText = String.format(Locale.CHINESE, "appid=%s&time=%d&ver=%d", appid, ts, CometOptions.version);
        try {
            plainText = URLEncoder.encode(plainText, "UTF-8");
            String signKey = md5(md5(appkey) + "SIG_SALT");
            SecretKeySpec secretKeySpec = new SecretKeySpec(signKey.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            // Base64.DEFAULT ends with a newline, hence the trim; the second encoding turns the +
            // / and = of Base64 into percent escapes for use as a query value.
            String b64Sig = Base64.encodeToString(mac.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
            return URLEncoder.encode(b64Sig.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Any encoding or crypto failure is logged and yields an empty signature rather than an
        // exception.
        return "";
    }

    /**
     * Takes an already url-encoded query and decodes it first, so unlike the three-argument form
     * the HMAC covers the plain text; key derivation and output encoding are the same as in that
     * form.
     */
    public static String getSig(String s, String appkey) {
        try {
            String signSource = URLDecoder.decode(s, "UTF-8");
            String signKey = md5(md5(appkey) + "SIG_SALT");
            SecretKeySpec secretKeySpec = new SecretKeySpec(signKey.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            String b64Sig = Base64.encodeToString(mac.doFinal(signSource.getBytes("UTF-8")), Base64.DEFAULT);
            return URLEncoder.encode(b64Sig.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Joins the post body and secret, url-decodes the whole, and returns its MD5 hex; hex digits
     * need no escaping, so the final encode leaves them as they are. Because decoding happens
     * after joining, any % escape or + in the secret is decoded too.
     */
    public static String getWegamesSig(String post, String secret) {
        String plainText = post + secret;
        String postSig = "";
        try {
            postSig = URLDecoder.decode(plainText, "UTF-8");
            postSig = md5(postSig);
            postSig = URLEncoder.encode(postSig.trim(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            postSig = "";
        }
        return postSig;
    }

    /**
     * Any failure, such as a SecurityException when the phone-state permission is missing, is
     * swallowed and gives an empty string; getDeviceId itself may return null.
     */
    public static String getIMEI(Activity ctx) {
        String deviceId = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }
        return deviceId;
    }

    /**
     * The preset value survives only when a lookup step throws; whatever getMacAddress returns,
     * including null, replaces it.
     */
    public static String getLocalMacAddress(Activity context) {
        String mac = "02:00:00:00:00:00";
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mac = wifiInfo.getMacAddress();
        } catch (Exception e) {
        }
        return mac;
    }

    /**
     * Gives an empty string when the package lookup fails.
     */
    public static String getVersion(Activity ctx) {
        String version = "";
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Gives 0 when the package lookup fails.
     */
    public static int getVersionCode(Activity ctx) {
        int versioncode = 0;
        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versioncode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versioncode;
    }

    public static String getApplicationLabel(Activity activity) {
        String applicationLabel = "";
        try {
            PackageInfo packageinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            applicationLabel = (String) activity.getPackageManager().getApplicationLabel(packageinfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return applicationLabel;
    }

    /**
     * Appends device fields to an existing query: screen size as width_height (e.g. 1080_1920), OS
     * release with codename, model, CPU ABI, a fixed men value, app version name and code,
     * sys=android, the saved advertising id and the lowercased platform name. Each value except
     * men is url-encoded, but post is inserted as given, so it should already be encoded, and the
     * & placed after it means it should be nonempty.
     */
    public static String setPost(Activity ctx, String post) {
        DisplayMetrics dm = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        String fbl = String.format(Locale.CHINESE, "%d_%d", dm.widthPixels, dm.heightPixels);
        String os = String.format(Locale.CHINESE, "%s(%s)", Build.VERSION.RELEASE, Build.VERSION.CODENAME);
        String dev = String.format(Locale.CHINESE, "%s", Build.MODEL);
        String cpu = String.format(Locale.CHINESE, "%s", Build.CPU_ABI);
        // Always the text 0; no memory figure is read.
        String men = String.format(Locale.CHINESE, "%s", 0);
        String appver = String.format(Locale.CHINESE, "%s", getVersion(ctx));
        String buildnumber = String.format(Locale.CHINESE, "%s", getVersionCode(ctx));
        String advertising_id = SP.getString(ctx, Constants.ADVERTISING_ID, "");
        String platform = XDHelper.getThirdParty(ctx,"txwysdk_game_platform_name").toLowerCase();
        post = String.format(Locale.CHINESE, "%s&fbl=%s&os=%s&dev=%s&cpu=%s&men=%s&appver=%s&buildnumber=%s&sys=%s&adid=%s&platform=%s",
                post, urlencode(fbl), urlencode(os), urlencode(dev), urlencode(cpu), men,urlencode(appver),urlencode(buildnumber), urlencode("android"), urlencode(advertising_id), urlencode(platform));
        return post;
    }

    /**
     * Starts the view intent only when some activity resolves it, so a URI no app handles is
     * silently ignored. A file scheme names the stock browser class directly, and any other scheme
     * is left to the system's chooser of browsable apps.
     */
    public static void startBrower(Activity context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean isFile = false;
        String scheme = uri.getScheme();
        if (scheme != null) {
            isFile = scheme.startsWith("file");
        }
        // file URIs are sent straight to the stock browser
        if (isFile) {
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        } else {
            intent.addCategory("android.intent.category.BROWSABLE");
        }
        if (intent.resolveActivity(context.getPackageManager()) != null)
            context.startActivity(intent);
    }

    /**
     * Returns the Base64 SHA-1 digest of the first signing certificate only, because the loop
     * returns on its first pass; trim drops the newline Base64.DEFAULT adds, and failures are
     * logged and give an empty string.
     */
    public static final String getHashKey(Activity activity) {
        try {
            Log.i("bundleID", activity.getPackageName());
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("facebook", e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("facebook", e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Reads the store public key saved under Constants.PUBKEY, or an empty string when none is
     * saved.
     */
    public static String getIABPubkey(Activity ctx) {
        return SP.getString(ctx, Constants.PUBKEY, "");
    }

    /**
     * Puts a WebViewsShow carrying data as its arguments into the container named fl_content,
     * replacing what is there; adding to the back stack lets Back return to the previous fragment.
     * The activity's layout must contain that container.
     */
    public static void webView(FragmentActivity ctx, Bundle data) {
        FragmentManager fragmentManager = ctx.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        WebViewsShow webViewsShow = new WebViewsShow();
        webViewsShow.setArguments(data);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(XDHelper.getIdentifier(ctx, "fl_content", "id"), webViewsShow);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Maps a short code to a Locale, with unknown codes falling back to English, then sets the JVM
     * default, updates the resource configuration and records the locale in CometOptions.lang. The
     * code is saved as passed, even when unrecognised, e.g. xx is stored while English is applied.
     */
    public static void setLanguage(Activity ctx, String lang) {
        Resources resources = ctx.getResources();
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        SP.putString(ctx, Constants.LANGUAGE, lang);
        Locale locale = null;

        if (lang.equals("tw")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (lang.equals("en")) {
            locale = Locale.ENGLISH;
        } else if (lang.equals("jp")) {
            locale = Locale.JAPAN;
        } else if (lang.equals("kr")) {
            locale = Locale.KOREA;
        } else if (lang.equals("vi")) {
            locale = new Locale("vi", "VN");
        } else if (lang.equals("th")) {
            locale = new Locale("th", "TH");
        } else if (lang.equals("cn")) {
            locale = Locale.CHINA;
        } else if (lang.equals("es")) {
            locale = new Locale("es", "ES");
        } else if (lang.equals("ru")) {
            locale = new Locale("ru", "RU");
        } else if (lang.equals("tr")) {
            locale = new Locale("tr", "TR");
        } else if (lang.equals("de")) {
            locale = new Locale("de", "DE");
        } else if (lang.equals("fr")) {
            locale = new Locale("fr", "FR");
        }  else if (lang.equals("pt")) {
            locale = new Locale("pt", "PT");
        }else if (lang.equals("id")) {
            // Java uses the legacy code in for Indonesian, and setDefaultLanguage maps in_ID back
            // to id.
            locale = new Locale("in","ID");
        }else {
            locale = Locale.ENGLISH;
        }
		
        configuration.setLocale(locale);
        // This also changes the default locale that DecimalFormat and Currency symbols use in
        // SkuDetails for prices built afterwards.
        Locale.setDefault(locale);
        resources.updateConfiguration(configuration, displayMetrics);
        CometOptions.lang = locale;
    }

    /**
     * Acts only when no language code is saved yet; it maps CometOptions.lang back to the codes
     * setLanguage accepts, matches locales without a Java constant by their toString form such as
     * vi_VN, and saves en for anything else, e.g. en_US. It saves the code but does not apply the
     * locale.
     */
    public static void setDefaultLanguage(Activity ctx) {
        if (SP.getString(ctx, Constants.LANGUAGE, "") == null || SP.getString(ctx, Constants.LANGUAGE, "").length() <= 0) {
            if (CometOptions.lang.equals(Locale.TRADITIONAL_CHINESE) ||
                    CometOptions.lang.equals(Locale.TAIWAN)) {
                SP.putString(ctx, Constants.LANGUAGE, "tw");
            } else if (CometOptions.lang.equals(Locale.JAPAN)) {
                SP.putString(ctx, Constants.LANGUAGE, "jp");
            } else if (CometOptions.lang.equals(Locale.KOREA)) {
                SP.putString(ctx, Constants.LANGUAGE, "kr");
            } else if (CometOptions.lang.equals(Locale.CHINA)) {
                SP.putString(ctx, Constants.LANGUAGE, "cn");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("vi_vn")) {
                SP.putString(ctx, Constants.LANGUAGE, "vi");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("th_th")) {
                SP.putString(ctx, Constants.LANGUAGE, "th");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("es_es")) {
                SP.putString(ctx, Constants.LANGUAGE, "es");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("ru_ru")) {
                SP.putString(ctx, Constants.LANGUAGE, "ru");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("tr_tr")) {
                SP.putString(ctx, Constants.LANGUAGE, "tr");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("de_de")) {
                SP.putString(ctx, Constants.LANGUAGE, "de");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("fr_fr")) {
                SP.putString(ctx, Constants.LANGUAGE, "fr");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("pt_pt")) {
                SP.putString(ctx, Constants.LANGUAGE, "pt");
            } else if (CometOptions.lang.toString().equalsIgnoreCase("in_id")) {
                SP.putString(ctx, Constants.LANGUAGE, "id");
            } else {
                SP.putString(ctx, Constants.LANGUAGE, "en");
            }
        }
    }

    /**
     * Shows a three-button choice. The positive button calls IabPayment.payWithProductID only when
     * IabPayment.getInstance() is null, so a tap while an instance exists does nothing; the
     * neutral button stores delegete in CometOptions.m_payment_delegete and starts MainActivity
     * with type thirdPay, the order fields and request code 1. Only back or an outside tap reaches
     * onCancel, since buttons dismiss the dialog without cancelling.
     */
    public static void passportShowPayOptions(final Activity ctx, final String productID, final String svrID, final String mark, final Integer level,final SDKTxwyPassport.PaymentListener delegete) {
        // The resource text is used as a format pattern with no arguments, formatted in
        // CometOptions.lang, which must be set.
        String MSG = String.format(CometOptions.lang, ctx.getString(XDHelper.getIdentifier(ctx,"MSG_PAY_OPTIONS","string")));
        Dialog alertDialog = new AlertDialog.Builder(ctx, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setMessage(MSG)
                .setPositiveButton(ctx.getString(XDHelper.getIdentifier(ctx,"MSG_PAY_GOOGLE", "string")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(IabPayment.getInstance() == null) {
                                    IabPayment.payWithProductID(ctx, productID, svrID, mark, level, delegete);
                                }
                            }
                        })
                .setNeutralButton(ctx.getString(XDHelper.getIdentifier(ctx,"MSG_PAY_THIRD","string")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                CometOptions.m_payment_delegete = delegete;
                                Intent intent = new Intent(ctx, MainActivity.class);
                                intent.putExtra("type", "thirdPay");
                                intent.putExtra("productid", productID);
                                intent.putExtra("svrId", svrID);
                                intent.putExtra("mark", mark);
                                intent.putExtra("level", level);
                                ctx.startActivityForResult(intent,1);
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        delegete.onCancel();
                    }
                })
                .create();

        alertDialog.show();
    }

    /**
     * True only when both a saved user name and a saved password are nonempty; it checks that they
     * are present, not that they are correct.
     */
    public static boolean verifyPassword(Activity context) {
        String uname = SP.getString(context, Constants.LOGIN_UNAME, "");
        if (uname.length() == 0) {
            return false;
        }
        String pwd = SP.getString(context, Constants.LOGIN_PASSWORD, "");
        if (pwd.length() == 0) {
            return false;
        }
        return true;
    }
	
	/**
	 * Returns 10 hex characters, positions 3 to 12, of the MD5 of uid followed by a fixed salt;
	 * e.g. a digest beginning 0123456789abcdef gives 3456789abc.
	 */
	public static String calcBind(String uid) {
		return md5(String.format(Locale.CHINESE,"%sBIND_SALT",uid)).substring(3,13);
	}
}
