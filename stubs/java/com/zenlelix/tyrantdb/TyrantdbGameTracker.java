/**
 * Stand-in for the TyrantDB game analytics tracker (outside code not available here): logs each
 * call with android.util.Log.d under the tag "TyrantdbGameTracker".
 */
package com.zenlelix.tyrantdb;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

public class TyrantdbGameTracker {
    private static final String TAG = "TyrantdbGameTracker";

    public static void init(Activity activity, String appId, String channel, String gameVersion) {
        Log.d(TAG, "init appId=" + appId + " channel=" + channel + " gameVersion=" + gameVersion);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop " + activity.getClass().getSimpleName());
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult requestCode=" + requestCode + " permissions="
                + Arrays.toString(permissions) + " grantResults=" + Arrays.toString(grantResults));
    }
}
