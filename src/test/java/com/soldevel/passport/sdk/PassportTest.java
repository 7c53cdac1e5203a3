/*
 * Tests the account, settings, sharing and partner features of SDKTxwyPassport against the fake
 * server, game and app from SdkTestCase. Results are read from SP, the server's recorded requests,
 * logged events, toasts, dialogs and started intents. Helpers register fake packages and a browser
 * activity in Robolectric's package manager so that installation checks and browser intents
 * succeed. Many tests first set manifest meta-data with meta and call setAppInfo, because the SDK
 * reads partner keys such as tyrantdb_id or kakao_app_key from the manifest.
 */
package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.appevents.AppEventsConstants;
import com.kakao.auth.Session;
import com.naver.glink.android.sdk.Glink;
import com.skplanet.dodo.IapPlugin;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;
import com.zenlelix.tyrantdb.unity.TyrantdbActivity;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class PassportTest extends SdkTestCase {
    /**
     * Only a PackageInfo is added, so getPackageInfo finds the package. No activity is registered
     * for it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The filter accepts VIEW intents for http and https with the DEFAULT and BROWSABLE
     * categories, so opening a web page resolves to this activity.
     */
    private void installBrowser() {
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /** Signs out, then in again as a guest through the SDK screen, as a returning player does. */
    private void signInAgain() throws Exception {
        // Signing out first makes signIn show the SDK screen again, so the guest button runs the
        // full sign-in path, including any prompt the server requests.
        SDKTxwyPassport.signOut(game);
        SignIn signIn = new SignIn();
        SDKTxwyPassport.signIn(game, signIn);
        click(openScreen(game), "btn_guest");
        awaitSignedIn(signIn);
    }

    @Test
    public void setAppInfoInitsAndSavesTheServerSettings() throws Exception {
        // These settings come back from /api2/init. update_code 1 with a message produces the
        // update alert, and pubkey and thirdpay are stored in SP.
        server.setAppSetting("update_code", 1);
        server.setAppSetting("update_msg", "Version 2 is out");
        server.setAppSetting("pubkey", "PUBLIC-KEY");
        server.setAppSetting("thirdpay", 2);

        setAppInfo();

        Map<String, String> init = server.requests("/api2/init").get(0);
        assertEquals(APP_ID, init.get("appid"));
        assertEquals("fuid-1", init.get("fuid"));
        // The init request carries the device id that the SDK saved in SP.
        assertEquals(SP.getString(game, Constants.DEVICEID, ""), init.get("device_id"));
        assertEquals("PUBLIC-KEY", SP.getString(game, Constants.PUBKEY, ""));
        assertEquals(2, SP.getInt(game, Constants.THIRD_PAY, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 2 is out", shadowOf(dialog).getMessage().toString());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // After setAppInfo, exactly one job is pending.
        assertEquals(1, jobs.getAllPendingJobs().size());
        assertTrue(SP.getString(game, Constants.ADVERTISING_ID, "").length() > 0);
    }

    @Test
    public void passportInfoWebPaymentAndSignOut() throws Exception {
        // web_payment_level 5 sets the threshold: level 5 supports web payment and 4 does not.
        // After sign-out even level 0 is supported.
        server.setAppSetting("web_payment_level", 5);
        signInAsGuest();
        settle();
        // A guest sign-in logs the completed-registration event and sends exactly one request to
        // /opts/data.php.
        assertTrue(logs("AppEventsLogger").contains("name=" + AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION));
        assertEquals(1, server.requests("/opts/data.php").size());

        SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(game);
        assertEquals(SP.getString(game, Constants.SID, ""), info.sid);
        assertTrue(info.uid > 0);
        assertTrue(info.isGuest);
        assertTrue(SDKTxwyPassport.isSupportWebPayment(game, 5));
        assertFalse(SDKTxwyPassport.isSupportWebPayment(game, 4));

        // Sign-out clears the passport info and the stored INTYPE.
        SDKTxwyPassport.signOut(game);
        assertNull(SDKTxwyPassport.getPassportInfo(game));
        assertEquals("", SP.getString(game, Constants.INTYPE, ""));
        assertTrue(SDKTxwyPassport.isSupportWebPayment(game, 0));
    }

    @Test
    public void koreanStartsTheCafeWidgetAndThePlayerTogglesIt() throws Exception {
        // cafe_id in the manifest enables the widget. It shows only for language "kr", not "en",
        // and each userControllerGlink call flips it.
        meta("cafe_id", "1");
        setAppInfo();
        SDKTxwyPassport.setLanguage(game, "en");
        assertFalse(Glink.isShowingWidget());

        SDKTxwyPassport.setLanguage(game, "kr");
        assertEquals("kr", SP.getString(game, Constants.LANGUAGE, ""));
        assertTrue(Glink.isShowingWidget());
        CometPassport.model().userControllerGlink();
        assertFalse(Glink.isShowingWidget());
        CometPassport.model().userControllerGlink();
        assertTrue(Glink.isShowingWidget());

        Glink.tapScreenshotButton();
        // The path is the log text after "startImageWrite ", up to the next newline. It must be a
        // file URI that ends in .png and exists.
        String written = logs("Glink").split("startImageWrite ")[1].split("\n")[0];
        assertTrue(written.endsWith(".png"));
        assertTrue(new File(URI.create(written)).exists());
    }

    @Test
    public void storeReviewAndTheServerAskedPrompt() throws Exception {
        installBrowser();
        final List<String> choices = new ArrayList<String>();
        SDKTxwyPassport.storeReviewListener listener = new SDKTxwyPassport.storeReviewListener() {
            @Override
            public void onClickReview() {
                choices.add("review");
            }

            @Override
            public void onClickWait() {
                choices.add("wait");
            }

            @Override
            public void onClickRefuse() {
                choices.add("refuse");
            }
        };
        // A direct storeReview call shows the prompt, and choosing later (the neutral button)
        // records only "wait".
        SDKTxwyPassport.storeReview(game, listener);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(Arrays.asList("wait"), choices);

        // The server asks after each sign-in; "later" does not stop it, "review" does.
        server.setAppSetting("storeReview", 1);
        // reset clears the recorded dialogs, so getLatestAlertDialog only sees dialogs shown after
        // this point.
        ShadowAlertDialog.reset();
        signInAsGuest();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Arrays.asList("wait", "review"), choices);
        // The review button opens the Play Store page for this app's package through the browser
        // installed above.
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()),
                store.getData());

        ShadowAlertDialog.reset();
        signInAgain();
        // A null here means no dialog of any kind was shown during the second sign-in.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void iLikeOpensTheLikePageInTheBrowser() throws Exception {
        installBrowser();
        setAppInfo();
        // The like page URL carries appid, svrid and nickname as query parameters.
        SDKTxwyPassport.iLikeWithSvrID(game, "s1", "Hero");
        Uri page = shadowOf(game).getNextStartedActivity().getData();
        assertEquals(APP_ID, page.getQueryParameter("appid"));
        assertEquals("s1", page.getQueryParameter("svrid"));
        assertEquals("Hero", page.getQueryParameter("nickname"));
    }

    @Test
    public void kakaoResultsReachTheKakaoSessionWhenConfigured() throws Exception {
        meta("kakao_app_key", "kakao-1");
        setAppInfo();
        // With kakao_app_key set, a result with Session.REQUEST_CODE goes to the Kakao session,
        // and its callback writes the log line checked below.
        SDKTxwyPassport.handleActivityResult(game, Session.REQUEST_CODE, Activity.RESULT_OK, null);
        assertTrue(logs("SDK KakaoHelper").contains("kakao session opened"));
    }

    @Test
    public void trackAccountAndEventsReachFacebook() throws Exception {
        setAppInfo();
        // Level 12 is logged as the achieved-level event with value 12.0.
        SDKTxwyPassport.trackAccount(game, "s1", 12);
        SDKTxwyPassport.evtCompletedTutorial(game);
        SDKTxwyPassport.evtUnlockedAchievement(game);

        String events = logs("AppEventsLogger");
        assertTrue(events, events.contains("name=" + AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL + " value=12.0"));
        assertTrue(events, events.contains("name=" + AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL));
        assertTrue(events, events.contains("name=" + AppEventsConstants.EVENT_NAME_UNLOCKED_ACHIEVEMENT));
    }

    @Test
    public void lifecycleReachesTyrantdbOnlyWhenConfigured() throws Exception {
        // Before tyrantdb_id is set, lifecycle calls write nothing to the tracker log.
        SDKTxwyPassport.onResume(game);
        assertEquals("", logs("TyrantdbGameTracker"));

        meta("tyrantdb_id", "tdb-1");
        setAppInfo();
        SDKTxwyPassport.onResume(game);
        SDKTxwyPassport.onStop(game);
        SDKTxwyPassport.onRequestPermissionsResult(game, 7, new String[]{"p"}, new int[]{0});
        String tracked = logs("TyrantdbGameTracker");
        // init receives the meta-data id and "fuid-1" as channel, the same fuid that setAppInfo
        // sends to /api2/init.
        assertTrue(tracked, tracked.contains("init appId=tdb-1 channel=fuid-1"));
        assertTrue(tracked, tracked.contains("onResume Game"));
        assertTrue(tracked, tracked.contains("onStop Game"));
        assertTrue(tracked, tracked.contains("requestCode=7"));
    }

    @Test
    public void tyrantdbActivityInitsWhileItLives() throws Exception {
        // setup takes the activity through resume. initTyrantdb is acted on while the activity
        // lives and is ignored after destroy, so "label-2" never shows up.
        ActivityController<TyrantdbActivity> unity = Robolectric.buildActivity(TyrantdbActivity.class).setup();
        TyrantdbActivity.initTyrantdb("label-1");
        unity.pause().stop().destroy();
        TyrantdbActivity.initTyrantdb("label-2");

        String tracked = logs("TyrantdbGameTracker");
        assertTrue(tracked, tracked.contains("onResume TyrantdbActivity"));
        assertTrue(tracked, tracked.contains("init appId=hsqj channel=label-1"));
        assertTrue(tracked, tracked.contains("onStop TyrantdbActivity"));
        assertFalse(tracked, tracked.contains("label-2"));
    }

    @Test
    public void twitterAndKakaoFeedsGoToTheInstalledApps() throws Exception {
        meta("twitter_need_open", "true");
        meta("kakao_app_key", "kakao-1");
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        // With neither app installed, the twitter feed shows MSG_SHARED_ERROR and starts no
        // activity.
        SDKTxwyPassport.twitterFeed(game, "hello", new URL("https://game.example/"), image);
        assertEquals(string("MSG_SHARED_ERROR"), lastToast());
        assertNull(shadowOf(game).getNextStartedActivity());

        install("com.twitter.android");
        install("com.kakao.story");
        SDKTxwyPassport.twitterFeed(game, "hello", new URL("https://game.example/"), image);
        Intent twitter = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, twitter.getAction());
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals("hello https://game.example/", twitter.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/*", twitter.getType());
        assertNotNull(twitter.getParcelableExtra(Intent.EXTRA_STREAM));
        SDKTxwyPassport.kakaoFeed(game, "story", image);
        Intent kakao = shadowOf(game).getNextStartedActivity();
        assertEquals("com.kakao.story", kakao.getPackage());
        assertEquals("story", kakao.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void feedWithImageSharesOnFacebookAtMostOnceIn3Seconds() throws Exception {
        install("com.facebook.katana");
        setAppInfo();
        final List<String> feeds = new ArrayList<String>();
        SDKTxwyPassport.feedDelegete delegete = new SDKTxwyPassport.feedDelegete() {
            @Override
            public void txwyDidFeed(String feedId) {
                feeds.add(feedId);
            }
        };
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        // The first share goes to the installed facebook package. A RESULT_OK carrying a post_id
        // reports "success" to the delegate.
        SDKTxwyPassport.feedWithImage(game, image, delegete);
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getPackage());
        shadowOf(game).receiveResult(share, Activity.RESULT_OK, new Intent().putExtra("post_id", "p1"));
        assertEquals(Arrays.asList("success"), feeds);

        // A second call made at once is ignored. Moving lastClick back by 3 makes the next call
        // count as 3 later, so it shares again.
        SDKTxwyPassport.feedWithImage(game, image, delegete);
        assertNull(shadowOf(game).getNextStartedActivity());
        SDKTxwyPassport.lastClick -= 3;
        SDKTxwyPassport.feedWithImage(game, image, delegete);
        assertNotNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void skStorePayIsDecidedByThePluginAndThePayServer() throws Exception {
        // txwysdk_sk selects the SK store path. The first payment, made while the plugin is not
        // paying, creates an order and then cancels without sending a receipt.
        meta("txwysdk_sk", "sk-app-1");
        IapPlugin.addProduct("gem100", "100 gems", "1000");
        signInAsGuest();

        Pay pay = new Pay();
        SDKTxwyPassport.payWithProductID(game, "gem100", "s1", "m1", 3, pay);
        settle();
        assertEquals(1, pay.cancels);
        assertEquals(1, server.requests("/srv/getorder.ashx").size());
        assertEquals(0, server.requests("/pay/tstore/callback.ashx").size());

        // Now the plugin pays, but the server refuses the receipt. The cancel count rises to 2 and
        // a toast is shown.
        IapPlugin.setPaying(true);
        SDKTxwyPassport.payWithProductID(game, "gem100", "s1", "m1", 3, pay);
        settle();
        assertEquals(2, pay.cancels);
        assertEquals("Payment not received", lastToast());

        // The server now accepts 1000 KRW, so there is no new cancel and gem100 is paid at 1000.
        // The refused attempt sent receipt 0, so this payment's receipt is at index 1.
        server.acceptPayments("1000", "KRW");
        SDKTxwyPassport.payWithProductID(game, "gem100", "s1", "m1", 3, pay);
        settle();
        assertEquals(2, pay.cancels);
        assertEquals("gem100", pay.paid.getSku());
        assertEquals(1000f, pay.paid.getAmount(), 0f);
        Map<String, String> receipt = server.requests("/pay/tstore/callback.ashx").get(1);
        assertEquals("sk-app-1", receipt.get("appid"));
        assertTrue(receipt.get("signdata").contains("product_id=gem100"));
        assertTrue(logs("AppEventsLogger").contains("logPurchase"));
    }

    @Test
    public void thirdPay2QueriesTheServersProductList() throws Exception {
        // With thirdpay 2, the query ignores the ids it was asked for and returns the server's
        // product list for the app: one gem100 at 0.99.
        server.setAppSetting("thirdpay", 2);
        server.addProduct(APP_ID, "{\"productId\":\"gem100\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\"}");
        setAppInfo();
        final List<SkuDetails> found = new ArrayList<SkuDetails>();
        SDKTxwyPassport.queryWithProducts(game, Arrays.asList("other"), new SDKTxwyPassport.ProductQueringListener() {
            @Override
            public void onQuery(List<SkuDetails> skus) {
                found.addAll(skus);
            }
        });
        settle();
        assertEquals(1, found.size());
        assertEquals("gem100", found.get(0).getSku());
        assertEquals(0.99f, found.get(0).getAmount(), 0.001);
    }
}
