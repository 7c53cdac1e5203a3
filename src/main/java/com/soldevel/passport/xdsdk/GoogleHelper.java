/*
 * Signs in with the device's first Google account, or binds that account to the guest when the
 * settings show a guest login.
 */
package com.soldevel.passport.xdsdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

import com.soldevel.passport.xdsdk.utils.SP;

public class GoogleHelper {
    /**
     * Signs in with the device's Google account, or binds it to the signed-in guest.
     */
    public static void geteEmail(Activity ctx) {
        // If there is no "com.google" account, the player gets a toast and no request is made.
        Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
        if (accounts.length == 0) {
            XDHelper.showToast(ctx, ctx.getString(XDHelper.getIdentifier(ctx, "MSG_NO_GOOGLE_ACCOUNT", "string")));
            return;
        }
        // The first account is used when the device has several.
        String email = accounts[0].name;
        // When no guest flag has been saved, this counts as not a guest.
        if (SP.getBoolean(ctx, Constants.IS_GUEST_LOGIN, false)) {
            CometPassport.model().guestbindingwithGoogle(ctx, email);
        } else {
            CometPassport.model().signWithGoogle(ctx, email);
        }
    }
}
