/*
 * Drives the SDK's MainActivity screen the way a player would, starting each flow from the game's
 * SDKTxwyPassport calls. The flows covered are account, register, Facebook, Google, device and
 * partner-platform sign-in; the bug report, user center and payment web pages; and guest binding.
 * Each test first prepares the server's accounts or settings and any manifest meta-data, then
 * opens the screen, fills or clicks its views, and waits with awaitSignedIn, awaitRequests or
 * settle. Only then does it check the callbacks, the values stored in SP, the toasts and the
 * parameters of the requests the server recorded.
 */
package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.XDHelper;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK screen (MainActivity) as a player uses it, from the game's calls. */
public class SignInScreenTest extends SdkTestCase {
    private MainActivity openSignIn(SignIn signIn) {
        // signIn has to start the screen before openScreen reads the next started activity.
        SDKTxwyPassport.signIn(game, signIn);
        return openScreen(game);
    }

    /** Fills the form and clicks the button (btn_register also fills et_confirm). */
    private static void submit(Activity screen, String button, String account, String password) {
        field(screen, "et_account").setText(account);
        field(screen, "et_password").setText(password);
        field(screen, "et_confirm").setText(password);
        click(screen, button);
    }

    private static EditText field(Activity screen, String id) {
        return (EditText) screen.findViewById(XDHelper.getIdentifier(screen, id, "id"));
    }

    /** The web page the screen shows in fl_content. */
    private static WebView webView(Activity screen) throws Exception {
        // Waits until fl_content has a child, since the page can be added by later looper tasks
        // rather than during setup.
        final ViewGroup content = (ViewGroup) screen.findViewById(XDHelper.getIdentifier(screen, "fl_content", "id"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return content.getChildCount() > 0;
            }
        });
        // The support library wraps the fragment's view.
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static Intent facebookLogin(String userId) {
        // Extras of the login result handed back to the screen. The token is built from the id:
        // fb-42 gives token-fb-42.
        return new Intent().putExtra("access_token", "token-" + userId).putExtra("user_id", userId)
                .putExtra("name", "Fay");
    }

    @Test
    public void accountSignIn() throws Exception {
        // addAccount returns the uid that the server will report, checked below against info.uid.
        int uid = server.addAccount("alice", "secret");
        setAppInfo();
        SignIn signIn = new SignIn();
        MainActivity screen = openSignIn(signIn);
        submit(screen, "btn_signin", "alice", "secret");
        awaitSignedIn(signIn);

        assertEquals(1, signIn.calls);
        SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(game);
        assertEquals(uid, info.uid);
        assertEquals("alice", info.uname);
        // A non-empty session id has to be stored after sign-in.
        assertFalse(SP.getString(game, Constants.SID, "").isEmpty());
        assertTrue(screen.isFinishing());
        // The first recorded sign-in request carried the typed account name.
        assertEquals("alice", server.requests("/api2/signin").get(0).get("username"));
    }

    @Test
    public void registerRefusesATakenNameThenSignsIn() throws Exception {
        server.addAccount("alice", "secret");
        setAppInfo();
        SignIn signIn = new SignIn();
        MainActivity screen = openSignIn(signIn);
        submit(screen, "btn_register", "alice", "pw");
        awaitRequests("/api2/reg", 1);
        // settle lets the failure toast appear. The callback must not run, and the same screen
        // stays usable for the second attempt.
        settle();
        assertEquals("This username is already taken", lastToast());
        assertEquals(0, signIn.calls);

        submit(screen, "btn_register", "bob", "pw");
        awaitSignedIn(signIn);
        assertEquals("bob", SDKTxwyPassport.getPassportInfo(game).uname);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void facebookSignIn() throws Exception {
        setAppInfo();
        SignIn signIn = new SignIn();
        MainActivity screen = openSignIn(signIn);
        click(screen, "btn_facebook");
        // The Facebook button starts LoginManager's login activity from the screen, so the result
        // is handed to the screen below.
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());

        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, facebookLogin("fb-42"));
        awaitSignedIn(signIn);
        assertEquals("fb-42", server.requests("/api2/fb").get(0).get("fbid"));
        // The SDK logs the full https URL on the tag "SDK CometPassport", with the host taken from
        // CometOptions.getHost.
        assertTrue(logs("SDK CometPassport").contains("https://" + CometOptions.getHost(game) + "/api2/fb?"));
        assertEquals("fb-42", SP.getString(game, Constants.FACEBOOK_ID, ""));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void googleSignInNeedsAnAccountOnTheDevice() throws Exception {
        setAppInfo();
        SignIn signIn = new SignIn();
        MainActivity screen = openSignIn(signIn);
        click(screen, "btn_google");
        settle();
        // With no Google account on the device, the click only shows this toast and sends no
        // request.
        assertEquals(string("MSG_NO_GOOGLE_ACCOUNT"), lastToast());
        assertTrue(server.requests("/api2/google").isEmpty());

        // After an account of type com.google is added, the same button signs in and sends that
        // account's email.
        shadowOf(AccountManager.get(app)).addAccount(new Account("p@example.com", "com.google"));
        click(screen, "btn_google");
        awaitSignedIn(signIn);
        assertEquals("p@example.com", server.requests("/api2/google").get(0).get("email"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signInAgainOnThisDevice() throws Exception {
        int uid = server.addAccount("alice", "secret");
        setAppInfo();
        SignIn first = new SignIn();
        MainActivity screen = openSignIn(first);
        submit(screen, "btn_signin", "alice", "secret");
        awaitSignedIn(first);

        SignIn fresh = new SignIn();
        // A second signIn right after the first calls back without starting any screen, so no
        // activity was started.
        SDKTxwyPassport.signIn(game, fresh);
        awaitSignedIn(fresh);
        assertNull(shadowOf(game).getNextStartedActivity());

        // Moves the stored TIMESTAMP back 100000 seconds, about 27.8 hours. The screen then opens
        // but signs in by itself through /api2/device, sending the stored uid.
        SP.putLong(game, Constants.TIMESTAMP, System.currentTimeMillis() / 1000 - 100000);
        SignIn stale = new SignIn();
        screen = openSignIn(stale);
        awaitSignedIn(stale);
        assertEquals(String.valueOf(uid), server.requests("/api2/device").get(0).get("uid"));
        assertTrue(screen.isFinishing());

        // After signOut the screen opens and stays open, no further device request is sent, and
        // the account field is prefilled with the last account name.
        SDKTxwyPassport.signOut(game);
        screen = openSignIn(new SignIn());
        settle();
        assertEquals(1, server.requests("/api2/device").size());
        assertFalse(screen.isFinishing());
        assertEquals("alice", field(screen, "et_account").getText().toString());
    }

    @Test
    public void zenlelixWrongPasswordThenCaptcha() throws Exception {
        // With this platform name, sign-in goes through the partner's /users/loginService.
        meta("txwysdk_game_platform_name", "zenlelix");
        String openid = server.addPartnerAccount("zed", "secret");
        setAppInfo();
        SignIn signIn = new SignIn();
        MainActivity screen = openSignIn(signIn);
        submit(screen, "btn_signin", "zed", "wrong");
        awaitRequests("/users/loginService", 1);
        settle();
        // A wrong password ends in the password-failure toast and no callback.
        assertEquals(string("XD_SDK_MSG_PASSWORD_FAILS"), lastToast());

        submit(screen, "btn_signin", "zed", "secret");
        awaitRequests("/users/loginService", 2);
        settle();
        // The right password's second request leads to a captcha dialog. Its positive button sends
        // a third request, at index 2, carrying the typed text.
        AlertDialog captcha = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(captcha).getView()).setText("4711");
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitSignedIn(signIn);

        assertEquals("4711", server.requests("/users/loginService").get(2).get("captcha"));
        // The openid that the partner returned is then sent to /api2/zenlelix.
        assertEquals(openid, server.requests("/api2/zenlelix").get(0).get("openid"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wegamesSignInAndRegister() throws Exception {
        meta("txwysdk_game_platform_name", "wegames");
        // The game code from the meta-data is sent as wg_game_code on the partner's /api/
        // requests.
        meta("wegames_game_code", "wg-game");
        String platformUid = server.addWegamesAccount("wendy", "secret");
        setAppInfo();
        SignIn signIn = new SignIn();
        MainActivity screen = openSignIn(signIn);
        submit(screen, "btn_signin", "wendy", "secret");
        awaitSignedIn(signIn);
        assertEquals("wg-game", server.requests("/api/").get(0).get("wg_game_code"));
        assertEquals(platformUid, server.requests("/api2/wegames").get(0).get("openid"));
        // The partner's uid is kept as platform_uid in the passport info.
        assertEquals(platformUid, SDKTxwyPassport.getPassportInfo(game).platform_uid);

        SDKTxwyPassport.signOut(game);
        SignIn registered = new SignIn();
        screen = openSignIn(registered);
        submit(screen, "btn_register", "walt", "pw");
        awaitSignedIn(registered);
        // Index 1 is the second /api/ request, the register call made after signOut.
        assertEquals("user.register", server.requests("/api/").get(1).get("wg_method"));
        assertEquals("walt", server.requests("/api2/wegames").get(1).get("username"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void wegamesFacebookSignInGoesThroughThePartner() throws Exception {
        meta("txwysdk_game_platform_name", "wegames");
        setAppInfo();
        SignIn signIn = new SignIn();
        MainActivity screen = openSignIn(signIn);
        click(screen, "btn_facebook");
        // The failure is armed before the result is delivered, so it hits the Graph request that
        // result triggers. The login then ends in the network toast, with nothing sent to /api/.
        GraphRequest.failNextRequest("Graph unreachable");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                facebookLogin("fb-9"));
        settle();
        assertEquals(string("ERROR_NETWORD_FAILED"), lastToast());
        assertTrue(server.requests("/api/").isEmpty());

        click(screen, "btn_facebook");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                facebookLogin("fb-9"));
        awaitSignedIn(signIn);

        // On the second try the partner gets a user.third request. Its wg_open_id is the Facebook
        // user id and its wg_unique_id is the stored FACEBOOK_TOKEN_FOR_BUSINESS, which must not
        // be empty.
        Map<String, String> third = server.requests("/api/").get(0);
        assertEquals("user.third", third.get("wg_method"));
        assertEquals("fb-9", third.get("wg_open_id"));
        assertFalse(third.get("wg_unique_id").isEmpty());
        assertEquals(SP.getString(game, Constants.FACEBOOK_TOKEN_FOR_BUSINESS, ""), third.get("wg_unique_id"));
        assertEquals("facebook", server.requests("/api2/wegames").get(0).get("type"));
    }

    @Test
    public void aWrongSignatureIsRefused() throws Exception {
        // With the server's sign salt set to "other", the SDK refuses the guest response: a toast,
        // no callback, no stored passport info, and the screen stays open.
        server.setSignSalt("other");
        setAppInfo();
        SignIn signIn = new SignIn();
        MainActivity screen = openSignIn(signIn);
        click(screen, "btn_guest");
        awaitRequests("/api2/guest", 1);
        settle();
        assertEquals(string("ERROR_SIGNAUTH_FAILED"), lastToast());
        assertEquals(0, signIn.calls);
        assertNull(SDKTxwyPassport.getPassportInfo(game));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void bugReportAndUserCenterLoadTheirPage() throws Exception {
        signInAsGuest();
        SDKTxwyPassportInfo info = SDKTxwyPassport.getPassportInfo(game);

        SDKTxwyPassport.bugReport(game, "s7", "Hero", "1.0");
        String url = shadowOf(webView(openScreen(game))).getLastLoadedUrl();
        // The service center URL has "/?" after the host, while the user center URL below has "?"
        // directly after it.
        assertTrue(url, url.startsWith("http://" + string("SERVICE_CENTER_HOST") + "/?"));
        assertQuery(url, info);

        SDKTxwyPassport.userCenter(game, "s7", "Hero", "1.0");
        url = shadowOf(webView(openScreen(game))).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://" + string("USER_CENTER_HOST") + "?"));
        assertQuery(url, info);
    }

    /**
     * Both pages must carry APP_ID, the server id, the signed-in uid and the nickname passed to
     * the call.
     */
    private static void assertQuery(String url, SDKTxwyPassportInfo info) {
        Uri uri = Uri.parse(url);
        assertEquals(APP_ID, uri.getQueryParameter("appid"));
        assertEquals("s7", uri.getQueryParameter("s"));
        assertEquals(String.valueOf(info.uid), uri.getQueryParameter("uid"));
        assertEquals("Hero", uri.getQueryParameter("nickname"));
    }

    @Test
    public void webPayCancelledByBackAndDoneByThePage() throws Exception {
        // With thirdpay set to 2, payWithProductID opens the screen straight on the charge.ashx
        // page, showing no dialog.
        server.setAppSetting("thirdpay", 2);
        signInAsGuest();
        Pay pay = new Pay();
        SDKTxwyPassport.payWithProductID(game, "gem1", "s7", "mark1", 5, pay);
        MainActivity screen = openScreen(game);
        Uri page = Uri.parse(shadowOf(webView(screen)).getLastLoadedUrl());
        assertEquals(string("THIRD_PAY_HOST") + "/charge.ashx", page.getHost() + page.getPath());
        assertEquals("s7", page.getQueryParameter("s"));
        assertEquals(String.valueOf(SDKTxwyPassport.getPassportInfo(game).uid), page.getQueryParameter("passportid"));
        // Back on the page counts exactly one cancel and finishes the screen.
        screen.onBackPressed();
        assertEquals(1, pay.cancels);
        assertTrue(screen.isFinishing());

        SDKTxwyPassport.payWithProductID(game, "gem1", "s7", "mark2", 5, pay);
        screen = openScreen(game);
        WebView view = webView(screen);
        // The page closing its window counts as a payment, and the cancel count stays at 1.
        shadowOf(view).getWebChromeClient().onCloseWindow(view);
        assertEquals(1, pay.payments);
        assertEquals(1, pay.cancels);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void payOptionsOfferTheWebPageAboveTheThirdPayLevel() throws Exception {
        server.setAppSetting("thirdpay", 1);
        // With these settings and no sign-in, payWithProductID first shows an options dialog
        // instead of a screen.
        server.setAppSetting("thirdpaylevel", 3);
        setAppInfo();
        Pay pay = new Pay();
        SDKTxwyPassport.payWithProductID(game, "gem1", "s7", "mark1", 5, pay);
        // Cancelling the dialog reports one cancel and no payment.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        settle();
        assertEquals(1, pay.cancels);
        assertEquals(0, pay.payments);

        SDKTxwyPassport.payWithProductID(game, "gem1", "s7", "mark1", 5, pay);
        // The neutral button leads to the same charge.ashx page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        Uri page = Uri.parse(shadowOf(webView(openScreen(game))).getLastLoadedUrl());
        assertEquals(string("THIRD_PAY_HOST") + "/charge.ashx", page.getHost() + page.getPath());
    }

    @Test
    public void payWithProductIDv2OnTheWebPage() throws Exception {
        server.setAppSetting("thirdpay", 3);
        setAppInfo();
        final StringBuilder outcome = new StringBuilder();
        SDKTxwyPassport.payWithProductIDv2(game, "gem1", "s7", "mark-3", 5, new SDKTxwyPassport.PassportPayDelegete() {
            @Override
            public void txwyWillPay(String productID, Number price, String currency, Number level) {
            }

            @Override
            public void txwyDidPay(String productID, Number price, String currency, Number level, String marks) {
                outcome.append("paid ").append(marks);
            }

            @Override
            public void txwyPayCancelled(String marks) {
                outcome.append("cancelled ").append(marks);
            }

            @Override
            public void txwyDidBindAdExchange(String productID, Number price, String currency, Number level) {
            }
        });
        WebView view = webView(openScreen(game));
        shadowOf(view).getWebChromeClient().onCloseWindow(view);
        // The outcome must be exactly "paid mark-3", so the marks were passed back and the cancel
        // callback never ran.
        assertEquals("paid mark-3", outcome.toString());
    }

    @Test
    public void guestSignInAndGoogleBinding() throws Exception {
        signInAsGuest();
        assertTrue(SDKTxwyPassport.getPassportInfo(game).isGuest);
        // Guest sign-in sends the device id stored in SP.
        assertEquals(SP.getString(game, Constants.DEVICEID, ""),
                server.requests("/api2/guest").get(0).get("device_id"));
        assertTrue(logs("SDK CometPassport").contains("https://" + CometOptions.getHost(game) + "/api2/guest?"));

        shadowOf(AccountManager.get(app)).addAccount(new Account("p@example.com", "com.google"));
        // With a Google account on the device, binding sends that account's email to
        // /api2/guestbindgoogle and shows the success toast.
        CometPassport.guestbinding(game, "google");
        awaitRequests("/api2/guestbindgoogle", 1);
        settle();
        assertEquals("Binding succeeded", lastToast());
        assertEquals("p@example.com", server.requests("/api2/guestbindgoogle").get(0).get("email"));
    }

    @Test
    public void guestFacebookBindingSignsInWithFacebookFirst() throws Exception {
        signInAsGuest();
        int uid = SDKTxwyPassport.getPassportInfo(game).uid;
        CometPassport.guestbinding(game, "facebook");
        // Here the login is started from the game, not from a screen, so the result goes through
        // Game.onActivityResult to the SDK.
        Intent login = shadowOf(game).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());

        shadowOf(game).receiveResult(login, Activity.RESULT_OK, facebookLogin("fb-77"));
        awaitRequests("/api2/guestbinding", 1);
        settle();
        assertEquals("Binding succeeded", lastToast());
        assertEquals("fb-77", server.requests("/api2/guestbinding").get(0).get("fid"));
        // The binding request carries both the Facebook id and the uid of the guest who signed in
        // earlier.
        assertEquals(String.valueOf(uid), server.requests("/api2/guestbinding").get(0).get("uid"));
    }
}
