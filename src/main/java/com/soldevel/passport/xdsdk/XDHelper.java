/*
 * Static helpers shared by the SDK's screens: a toast, resource lookup by name in the game's own
 * package, manifest meta-data reads and the store-review prompt. The review prompt uses a listener
 * held in one static field, set beforehand with setStoreReviewListener. It also uses a boolean
 * flag in SP that the review and no buttons set to true. The prompt's text and button labels are
 * resolved by name at show time, through getIdentifier.
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.xdsdk.utils.SP;
import com.soldevel.passport.xdsdk.wight.ToastCustom;

public class XDHelper {
    /**
     * One listener serves every prompt. The click handlers read this field when a button is
     * pressed, so replacing it also changes where a dialog that is already showing reports. When
     * it is null, the clicks only update the flag and open the store.
     */
    private static SDKTxwyPassport.storeReviewListener mReviewListener;

    /**
     * Safe to call from worker threads: the toast is shown on the UI thread.
     */
    public static void showToast(final Activity ctx, final String msg) {
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastCustom.makeText(ctx, msg, ToastCustom.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Names are resolved against the app's own package name. When nothing matches,
     * Resources.getIdentifier returns 0, and getString(0) then throws Resources.NotFoundException.
     */
    public static int getIdentifier(Context ctx, String name, String defType) {
        return ctx.getResources().getIdentifier(name, defType, ctx.getPackageName());
    }

    /**
     * A meta-data value of the game's manifest, "" when absent.
     */
    public static String getThirdParty(Context ctx, String key) {
        try {
            // If NameNotFoundException is thrown, the stack trace is printed and "" is returned,
            // the same as for a missing key.
            ApplicationInfo info = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                // The value is converted with toString, so a numeric or boolean meta-data value
                // such as 1 or true comes back as "1" or "true".
                return info.metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void setStoreReviewListener(SDKTxwyPassport.storeReviewListener listener) {
        mReviewListener = listener;
    }

    /**
     * Offers to review the app. When the server asked (byGame false), a player who already chose
     * review or no is not asked again.
     */
    public static void showReviewAlert(final Activity ctx, boolean byGame) {
        // The flag is read on the caller's thread before anything is posted. A server-triggered
        // call after the player chose review or no returns here without touching the UI thread.
        if (!byGame && SP.getBoolean(ctx, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG, false)) {
            return;
        }
        ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The three buttons map in order to onClickReview, onClickWait and onClickRefuse
                // on the listener.
                new AlertDialog.Builder(ctx)
                        .setMessage(ctx.getString(getIdentifier(ctx, "MSG_REVIEW", "string")))
                        .setPositiveButton(ctx.getString(getIdentifier(ctx, "MSG_REVIEW_OK", "string")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The flag is committed before the browser is started, so
                                        // later server-triggered prompts stay suppressed whatever
                                        // happens when the store page opens.
                                        SP.putBoolean(ctx, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG, true);
                                        CometUtility.startBrower(ctx, Uri.parse(
                                                "https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
                                        if (mReviewListener != null) {
                                            mReviewListener.onClickReview();
                                        }
                                    }
                                })
                        .setNeutralButton(ctx.getString(getIdentifier(ctx, "MSG_REVIEW_LATER", "string")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "Later" leaves the flag unset, so the next call with
                                        // byGame false shows the dialog again.
                                        if (mReviewListener != null) {
                                            mReviewListener.onClickWait();
                                        }
                                    }
                                })
                        .setNegativeButton(ctx.getString(getIdentifier(ctx, "MSG_REVIEW_NO", "string")),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SP.putBoolean(ctx, Constants.SHOW_REVIEW_DIALOG_HISTORY_TIME_FLAG, true);
                                        if (mReviewListener != null) {
                                            mReviewListener.onClickRefuse();
                                        }
                                    }
                                })
                        .show();
            }
        });
    }
}
