/**
 * Stand-in for the Naver cafe SDK's Glink widget (outside code not available here): logs each
 * call under the tag "Glink" and keeps whether the widget shows (isShowingWidget()).
 */
package com.naver.glink.android.sdk;

import android.content.Context;
import android.util.Log;

public class Glink {
    private static final String TAG = "Glink";

    private static boolean showingWidget;

    public interface OnWidgetScreenshotClickListener {
        void onScreenshotClick();
    }

    public static void init(Context context, String clientId, String clientSecret, int cafeId) {
        Log.d(TAG, "init clientId=" + clientId + " cafeId=" + cafeId);
    }

    public static void setUseVideoRecord(Context context, boolean use) {
        Log.d(TAG, "setUseVideoRecord " + use);
    }

    public static void setUseScreenshot(Context context, boolean use) {
        Log.d(TAG, "setUseScreenshot " + use);
    }

    public static void showWidgetWhenUnloadSdk(Context context, boolean show) {
        Log.d(TAG, "showWidgetWhenUnloadSdk " + show);
    }

    public static void startWidget(Context context) {
        showingWidget = true;
        Log.d(TAG, "startWidget");
    }

    public static void stopWidget(Context context) {
        showingWidget = false;
        Log.d(TAG, "stopWidget");
    }

    public static void setOnWidgetScreenshotClickListener(OnWidgetScreenshotClickListener listener) {
        Log.d(TAG, "setOnWidgetScreenshotClickListener");
    }

    public static void startImageWrite(Context context, String path) {
        Log.d(TAG, "startImageWrite " + path);
    }

    /** Host/test hook: whether the widget is showing. */
    public static boolean isShowingWidget() {
        return showingWidget;
    }
}
