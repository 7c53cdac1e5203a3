/**
 * Stand-in for the Facebook SDK's FacebookSdk (outside code not available here): remembers the
 * application context and the app id read from the application meta-data "facebook_app_id".
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class FacebookSdk {
    private static Context applicationContext;
    private static String applicationId = "";

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        applicationId = "";
        try {
            ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("facebook_app_id") != null) {
                // Numeric meta-data values come back as Integer.
                applicationId = info.metaData.get("facebook_app_id").toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("FacebookSdk", "no application info: " + e);
        }
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
