/**
 * Stand-in for the Facebook SDK's AppEventsLogger (outside code not available here): each event
 * goes to android.util.Log.d under the tag "AppEventsLogger", e.g.
 * "logEvent appId=123 name=achieved_level value=5.0" or
 * "logPurchase appId=123 amount=100 currency=KRW".
 */
package com.facebook.appevents;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    /** Logs for the app id FacebookSdk read from the manifest (initializing it if needed). */
    public static AppEventsLogger newLogger(Context context) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(context);
        }
        return new AppEventsLogger(FacebookSdk.getApplicationId());
    }

    /** Logs for applicationId; an empty or null one falls back to the manifest app id. */
    public static AppEventsLogger newLogger(Context context, String applicationId, AccessToken accessToken) {
        // The access token is ignored here; the SDK ties the events to it.
        if (TextUtils.isEmpty(applicationId)) {
            return newLogger(context);
        }
        return new AppEventsLogger(applicationId);
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "logEvent appId=" + applicationId + " name=" + eventName);
    }

    public void logEvent(String eventName, double valueToSum) {
        Log.d(TAG, "logEvent appId=" + applicationId + " name=" + eventName + " value=" + valueToSum);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.d(TAG, "logPurchase appId=" + applicationId + " amount=" + purchaseAmount
                + " currency=" + currency.getCurrencyCode());
    }
}
