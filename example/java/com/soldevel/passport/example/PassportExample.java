/*
 * Runs one player session through the SDK's public calls in order: setAppInfo, guest sign-in,
 * product query, purchase, then sign-out. Everything happens on the test thread. After each
 * asynchronous step it polls a condition with waitFor, which also runs the main looper so that
 * posted callbacks fire. The steps share the game activity, the Play billing object bound into the
 * shadow application, and the outcome buffer that the payment callbacks fill. Each step needs the
 * one before it: buying needs a signed-in player, and the activity result needs the recorded
 * purchase request.
 */
package com.soldevel.passport.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBilling;
import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.IabPayment;
import com.soldevel.passport.sdk.SDKTxwyPassport;
import com.soldevel.passport.sdk.SDKTxwyPassportInfo;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.XDHelper;
import com.zenlelix.tyrantdb.unity.TyrantdbActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/**
 * A game using the SDK under Robolectric: sign in as a guest, query a product, try to buy it.
 * The servers and the Play store are the stand-ins of stubs/java; this class plays the host.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportExample {
    /**
     * Written only by the payment listener's onPayment or onCancel. It is read by the waitFor
     * condition that decides when the purchase step has ended.
     */
    private final StringBuilder outcome = new StringBuilder();

    @Test
    public void run() throws Exception {
        // Runs before any SDK call, so every HTTP request in this run reaches a server that has
        // just been started and reset.
        StandInServer.start().reset();
        Application app = RuntimeEnvironment.getApplication();
        // The package signature and the tyrantdb_id metadata go on Robolectric's package info
        // before the game activity is built, so they are already there when any code reads them.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("3082019a30820103a003020102")};
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("tyrantdb_id", "example-tdb");
        PlayStoreBilling store = new PlayStoreBilling(app);
        store.addProduct("gem100", "100 gems", "$0.99", 990000, "USD");
        // Binds the billing object to the same BIND action and com.android.vending package that
        // IabHelper.startSetup uses. bindService then connects to this store rather than returning
        // false.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayStoreBilling"), store);

        final Activity game = Robolectric.buildActivity(TyrantdbActivity.class).setup().get();
        SDKTxwyPassport.setAppInfo(game, "1001", "app-key", "fuid-1");
        // setAppInfo takes no callback, so the step counts as done once a log line under the "SDK
        // CometPassport" tag mentions "/api2/init?".
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDK CometPassport")) {
                    if (item.msg.contains("/api2/init?")) {
                        return true;
                    }
                }
                return false;
            }
        });
        System.out.println("setAppInfo: done");

        SDKTxwyPassport.signIn(game, new SDKTxwyPassport.SignInDelegete() {
            @Override
            public void txwyDidPassport() {
                System.out.println("signIn: txwyDidPassport");
            }
        });
        // signIn starts an activity on the game. The test builds MainActivity from that started
        // intent and then clicks its guest button the way a player would.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        screen.findViewById(XDHelper.getIdentifier(screen, "btn_guest", "id")).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for two things together: passport info exists, and
                // IabPayment.getInstance() returns null.
                return SDKTxwyPassport.getPassportInfo(game) != null && IabPayment.getInstance() == null;
            }
        });
        SDKTxwyPassportInfo passport = SDKTxwyPassport.getPassportInfo(game);
        System.out.println("getPassportInfo: uid=" + passport.uid + " uname=" + passport.uname
                + " guest=" + passport.isGuest + " sid=" + passport.sid);

        SDKTxwyPassport.queryWithProducts(game, Arrays.asList("gem100"), new SDKTxwyPassport.ProductQueringListener() {
            @Override
            public void onQuery(List<SkuDetails> skus) {
                for (SkuDetails sku : skus) {
                    System.out.println("queryWithProducts: " + sku.getSku() + " " + sku.getDisplayPrice());
                }
            }
        });
        // Buys one "gem100" on server "s1" with mark "mark-1" and level 1. The listener records
        // "paid gem100" or "cancelled" into outcome.
        SDKTxwyPassport.payWithProductID(game, "gem100", "s1", "mark-1", 1, new SDKTxwyPassport.PaymentListener() {
            @Override
            public void onPayment(SkuDetails skuDetail) {
                outcome.append("paid ").append(skuDetail.getSku());
            }

            @Override
            public void onCancel() {
                outcome.append("cancelled");
            }
        });
        // The store's purchase screen opens; the player leaves it unpaid, and the result reaches the SDK.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).getLastIntentSenderRequest() != null;
            }
        });
        // Uses the request code from the recorded intent-sender request.
        // IabHelper.handleActivityResult ignores any code other than the pending purchase's.
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        Intent purchaseScreen = shadowOf(app).getNextStartedActivity();
        // RESULT_CANCELED makes IabHelper report IABHELPER_USER_CANCELLED without looking at
        // RESPONSE_CODE. The expected printout is therefore "payWithProductID: cancelled".
        SDKTxwyPassport.handleActivityResult(game, request.requestCode, Activity.RESULT_CANCELED, purchaseScreen);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome.length() > 0;
            }
        });
        System.out.println("payWithProductID: " + outcome);

        SDKTxwyPassport.signOut(game);
        // Prints what getPassportInfo returns after sign-out.
        System.out.println("signOut: getPassportInfo=" + SDKTxwyPassport.getPassportInfo(game));
    }

    /**
     * Polls every 10 ms and, after each sleep, idles the main looper so that runnables posted to
     * it run, such as IabHelper's listener posts. If the condition is still false about 10 s after
     * the first check, it throws AssertionError("timed out").
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
