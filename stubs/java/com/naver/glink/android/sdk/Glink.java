/**
 * Stand-in for the Naver cafe SDK's Glink widget (outside code not available here): logs each
 * call under the tag "Glink", keeps whether the widget shows (isShowingWidget()) and plays the
 * player's tap on the widget's screenshot button (tapScreenshotButton()).
 */
package com.naver.glink.android.sdk;

import android.content.Context;
import android.util.Log;

public class Glink {
    private static final String TAG = "Glink";

    private static boolean showingWidget;
    private static OnWidgetScreenshotClickListener screenshotListener;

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
        screenshotListener = listener;
        Log.d(TAG, "setOnWidgetScreenshotClickListener");
    }

    public static void startImageWrite(Context context, String path) {
        Log.d(TAG, "startImageWrite " + path);
    }

    /** Host/test hook: the player taps the widget's screenshot button. */
    public static void tapScreenshotButton() {
        screenshotListener.onScreenshotClick();
    }

    /** Host/test hook: whether the widget is showing. */
    public static boolean isShowingWidget() {
        return showingWidget;
    }
}
