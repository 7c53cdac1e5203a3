/*
 * Sets up a host app for every SDK test under Robolectric. Before each test it clears the SDK's
 * static singletons, caches and delegates, gives the app a fixed signing signature and empty
 * manifest meta-data, binds the billing service intent to a PlayStoreBilling object, and builds
 * the Game activity. Tests then drive the SDK from that activity. They use await, awaitRequests
 * and settle to let the SDK's threads and the main looper finish before they check the server's
 * recorded requests, the logs and the toasts. Helpers such as signInAsGuest chain setAppInfo,
 * signIn, openScreen and click in the order the SDK needs them.
 */
package com.soldevel.passport.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;
import com.facebook.login.LoginManager;
import com.skplanet.dodo.IapPlugin;
import com.soldevel.passport.model.MainActivity;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.CometOptions;
import com.soldevel.passport.xdsdk.CometPassport;
import com.soldevel.passport.xdsdk.FacebookHelper;
import com.soldevel.passport.xdsdk.XDHelper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Plays the host: the stand-in servers, the game's manifest meta-data, the app's signature, the
 * Play store's billing service and the game's activity, which hands activity results to the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Sent by setAppInfo, and compared by tests with the appid query parameter of the pages the
     * SDK loads.
     */
    protected static final String APP_ID = "1001";
    /**
     * registerStore maps this action, with the com.android.vending package, to the store object.
     */
    protected static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    protected StandInServer server;
    protected Application app;
    protected PlayStoreBilling store;
    protected Game game;

    /**
     * Forwards each activity result to the SDK, so a result delivered to the game itself reaches
     * the SDK. The Facebook login of guest binding is started from the game and relies on this.
     */
    public static class Game extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            SDKTxwyPassport.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Before
    public void setUpHost() throws Exception {
        server = StandInServer.start();
        // Reset before each test, so a test starts from the server's reset state and not from
        // whatever an earlier test left there.
        server.reset();
        // Nulls static singleton fields through reflection, so no instance from an earlier test is
        // seen. The names must match the declared fields, or getDeclaredField throws
        // NoSuchFieldException and the setup fails.
        resetStatic(CometPassport.class, "m_obj");
        resetStatic(FacebookHelper.class, "m_obj");
        resetStatic(IabPayment.class, "ourInstance");
        resetStatic(SKIabPayment.class, "ourInstance");
        Field cache = ProductQuery.class.getDeclaredField("mSkuDetails");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The rest of the static state is reset as well: lastClick, both delegates, the Facebook
        // login, and IapPlugin's contents and paying flag.
        SDKTxwyPassport.lastClick = 0;
        CometOptions.m_signin_delegete = null;
        CometOptions.m_payment_delegete = null;
        LoginManager.getInstance().logOut();
        IapPlugin.clear();
        IapPlugin.setPaying(false);

        app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable PackageInfo for the app lets the test set the signatures and
        // meta-data that the PackageManager returns.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("3082019a30820103a003020102")};
        // A fresh Bundle, so meta() has somewhere to put keys and no key from an earlier test
        // remains.
        info.applicationInfo.metaData = new Bundle();
        store = new PlayStoreBilling(app);
        registerStore(store);
        // setup() takes the activity to the resumed state, as a running game would be.
        game = Robolectric.buildActivity(Game.class).setup().get();
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        // The null target works because the field is static. A missing field name throws instead
        // of being skipped.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected void registerStore(PlayStoreBilling billing) {
        // Any bindService with this exact action and package connects to the given billing object.
        // A test can call this again to put a different store in place.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BILLING_BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayStoreBilling"), billing);
    }

    /** A meta-data value of the game's manifest. */
    protected void meta(String key, String value) {
        // Writes into the Bundle that setUpHost created, so call it after setup and before the SDK
        // reads its meta-data, as the tests do ahead of setAppInfo.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }

    /** Runs the main looper until the condition holds, while the SDK's threads work. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline for the whole wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks that SDK threads posted to the main looper, so their callbacks run on
            // this thread before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked only after the condition, so a condition that becomes true
            // right at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the SDK's threads time to make progress between polls.
            Thread.sleep(10);
        }
    }

    protected void awaitRequests(final String path, final int count) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // At least, not exactly: with a count of 2, two or three recorded requests both
                // pass.
                return server.requests(path).size() >= count;
            }
        });
    }

    /** Runs the main looper until no thread runs the SDK's code and nothing waits in the looper. */
    protected static void settle() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if (!quiet()) {
                    return false;
                }
                // Twice, as a thread just started may not show its frames yet.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                return quiet();
            }
        });
    }

    /**
     * The test's own frames are also in com.soldevel.passport, which is why the current thread is
     * skipped. Any other thread running package code, or any task queued on the main looper,
     * counts as busy.
     */
    private static boolean quiet() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : t.getValue()) {
                if (frame.getClassName().startsWith("com.soldevel.passport.")) {
                    return false;
                }
            }
        }
        return shadowOf(Looper.getMainLooper()).isIdle();
    }

    /** What the tag logged, a line each. */
    protected static String logs(String tag) {
        StringBuilder all = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Each message is followed by a newline. A tag with nothing logged gives the empty
            // string.
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    protected static String lastToast() {
        // Idles first, so a toast that was posted but not yet shown counts.
        shadowOf(Looper.getMainLooper()).idle();
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        // Assumes the toast's view is a ViewGroup whose first child is a TextView; any other
        // layout throws ClassCastException.
        ViewGroup layout = (ViewGroup) ShadowToast.getLatestToast().getView();
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    protected String string(String name) {
        // Looks up the SDK's string resource by name, so tests compare with the exact text the SDK
        // shows.
        return app.getString(XDHelper.getIdentifier(app, name, "string"));
    }

    protected void setAppInfo() throws Exception {
        SDKTxwyPassport.setAppInfo(game, APP_ID, "app-key", "fuid-1");
        // Waits out whatever threads setAppInfo started before the test goes on.
        settle();
    }

    /** The SDK screen that the SDK started last, built as Android would. */
    protected MainActivity openScreen(Activity from) {
        // Takes the next started intent and removes it from the queue, so each started screen can
        // be built only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected static void click(Activity screen, String id) {
        screen.findViewById(XDHelper.getIdentifier(screen, id, "id")).performClick();
    }

    /** A sign-in callback that counts its calls. */
    protected static class SignIn implements SDKTxwyPassport.SignInDelegete {
        /**
         * How many times txwyDidPassport was called.
         */
        int calls;

        @Override
        public void txwyDidPassport() {
            calls++;
        }
    }

    /** A payment listener that counts the outcomes and keeps the last payment's details. */
    protected static class Pay implements SDKTxwyPassport.PaymentListener {
        SkuDetails paid;
        int payments;
        int cancels;

        @Override
        public void onPayment(SkuDetails skuDetail) {
            paid = skuDetail;
            payments++;
        }

        @Override
        public void onCancel() {
            cancels++;
        }
    }

    /** Waits for the sign-in callback and for the Play purchase retry that follows it. */
    protected static void awaitSignedIn(final SignIn signIn) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold in the same poll: at least one callback, and
                // IabPayment.getInstance() returning null.
                return signIn.calls > 0 && IabPayment.getInstance() == null;
            }
        });
    }

    /** Signs in as a guest through the SDK screen. */
    protected void signInAsGuest() throws Exception {
        // setAppInfo must come first. signIn then starts the screen, which openScreen builds from
        // the started intent.
        setAppInfo();
        SignIn signIn = new SignIn();
        SDKTxwyPassport.signIn(game, signIn);
        click(openScreen(game), "btn_guest");
        awaitSignedIn(signIn);
    }
}
