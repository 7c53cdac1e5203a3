/*
 * Shared static settings for the SDK: a protocol version, the chosen locale, the sign-in and
 * payment listeners, and lookups for server hosts and Wegames values. Each host getter first asks
 * XDHelper.getThirdParty for a key and, when that gives an empty string, reads a string resource
 * found by name through XDHelper.getIdentifier. The host getters call length() on the lookup
 * result, so they need it non-null, while the Wegames getters turn null or empty into an empty
 * string and have no resource fallback.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.soldevel.passport.sdk.SDKTxwyPassport;

import java.util.Locale;

public class CometOptions {
    /**
     * Sent as the ver field inside the text that CometUtility.getSig signs, so changing it changes
     * every signature.
     */
    public static int version = 2;
    /**
     * Written by CometUtility.setLanguage; setDefaultLanguage and passportShowPayOptions read it
     * and need it non-null.
     */
    public static Locale lang;
    public static SDKTxwyPassport.SignInDelegete m_signin_delegete;
    /**
     * Set by the third-pay button in CometUtility.passportShowPayOptions just before MainActivity
     * is started.
     */
    public static SDKTxwyPassport.PaymentListener m_payment_delegete;

    public static String getHost(Activity ctx) {
        String value = XDHelper.getThirdParty(ctx, "txwysdk_host");
        if (value.length() <= 0) {
            value = ctx.getResources().getString(XDHelper.getIdentifier(ctx,"HOST","string"));
        }
        return value;
    }

    public static String getForgetPasswordHost(Activity ctx) {
        String value = XDHelper.getThirdParty(ctx, "txwysdk_forget_password_host");
        if (value.length() <= 0) {
            value = ctx.getResources().getString(XDHelper.getIdentifier(ctx,"FORGET_PASSWORD_HOST","string"));
        }
        return value;
    }

    public static String getPayHost(Activity ctx) {
        String value = XDHelper.getThirdParty(ctx, "txwysdk_pay_host");
        if (value.length() <= 0) {
            value = ctx.getResources().getString(XDHelper.getIdentifier(ctx,"PAY_HOST","string"));
        }
        return value;
    }

    public static String getThirdPayHost(Activity ctx) {
        String value = XDHelper.getThirdParty(ctx, "txwysdk_third_pay_host");
        if (value.length() <= 0) {
            value = ctx.getResources().getString(XDHelper.getIdentifier(ctx,"THIRD_PAY_HOST","string"));
        }
        return value;
    }

    public static String getServiceCenterHost(Activity ctx) {
        String value = XDHelper.getThirdParty(ctx, "txwysdk_service_center_host");
        if (value.length() <= 0) {
            value = ctx.getResources().getString(XDHelper.getIdentifier(ctx,"SERVICE_CENTER_HOST","string"));
        }
        return value;
    }

    public static String getUserCenterHost(Activity ctx) {
        String value = XDHelper.getThirdParty(ctx, "txwysdk_user_center_host");
        if (value.length() <= 0) {
            value = ctx.getResources().getString(XDHelper.getIdentifier(ctx,"USER_CENTER_HOST","string"));
        }
        return value;
    }

    public static String getWegamesGameCode(Activity activity) {
        String wegamesGameCode = XDHelper.getThirdParty(activity, "wegames_game_code");
        if (TextUtils.isEmpty(wegamesGameCode)) wegamesGameCode = "";
        return wegamesGameCode;
    }
    
    public static String getWegamesSecret(Activity activity) {
        String wegamesSecret = XDHelper.getThirdParty(activity, "wegames_secret");
        if (TextUtils.isEmpty(wegamesSecret)) wegamesSecret = "";
        return wegamesSecret;
    }
}
