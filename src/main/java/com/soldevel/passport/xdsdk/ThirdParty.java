/*
 * Reads partner settings from the manifest's meta-data through XDHelper.getThirdParty and hands
 * game events on to the partner helpers. startUp initialises TyrantdbGameTracker only when a
 * "tyrantdb_id" value is present, passing the player's fuid along. The sign-in, account, tutorial,
 * achievement and payment calls all go to the object returned by FacebookHelper.model().
 */
package com.soldevel.passport.xdsdk;

import android.app.Activity;
import android.content.Context;

import com.zenlelix.tyrantdb.TyrantdbGameTracker;

/**
 * Hands the game's events on to the partners that the manifest's meta-data configures.
 */
public class ThirdParty {
    /**
     * The comparison ignores case. A missing key reads as "", so an empty name matches an unset
     * platform and a null name never matches.
     */
    public static boolean isPlatform(Context ctx, String name) {
        return XDHelper.getThirdParty(ctx, "txwysdk_game_platform_name").equalsIgnoreCase(name);
    }

    /**
     * An absent key and a key set to an empty value both give "" and so false.
     */
    public static boolean hasTyrantdbID(Context ctx) {
        return XDHelper.getThirdParty(ctx, "tyrantdb_id").length() > 0;
    }

    public static void startUp(Activity ctx, String fuid) {
        // The meta-data is read once for the check and again for the value passed to init.
        if (hasTyrantdbID(ctx)) {
            TyrantdbGameTracker.init(ctx, XDHelper.getThirdParty(ctx, "tyrantdb_id"), fuid, null);
        }
    }

    public static void didSignIn(Activity ctx) {
        FacebookHelper.model().completedRegistration(ctx);
    }

    public static void trackAccount(Activity ctx, String svrId, Integer level) {
        FacebookHelper.model().trackAccount(ctx, svrId, level);
    }

    public static void eventCompletedTutorial(Activity ctx) {
        FacebookHelper.model().evtCompletedTutorial(ctx);
    }

    public static void eventUnlockedAchievement(Activity ctx) {
        FacebookHelper.model().evtUnlockedAchievement(ctx);
    }

    public static void paymentSuccess(Activity ctx, String productId, int amount, String orderId, String currency) {
        FacebookHelper.model().onChargeSuccess(ctx, amount, currency);
    }
}
