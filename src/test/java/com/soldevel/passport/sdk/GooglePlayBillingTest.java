/*
 * Exercises the Google Play purchase flow of SDKTxwyPassport against the store, server, game and
 * app fixtures inherited from SdkTestCase. Each purchase test adds a product and starts
 * payWithProductID. It then answers the store's purchase screen by feeding that intent back
 * through onActivityResult and waits until the Pay listener reports a payment or a cancel.
 * Assertions check the order sent to /srv/getorder.ashx, the receipt sent to the callback, whether
 * the store still owns the item, and the logged purchase events. The retry test finds SDK threads
 * by name and stack content to stop them.
 */
package com.soldevel.passport.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.HandlerThread;

import com.android.vending.billing.PlayStoreBilling;
import com.soldevel.passport.sdk.billing.SkuDetails;
import com.soldevel.passport.xdsdk.Constants;
import com.soldevel.passport.xdsdk.utils.SP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GooglePlayBillingTest extends SdkTestCase {
    /**
     * A normal product id. When it is handed out, its purchase is rejected before any callback.
     */
    private static final String GEMS = "gem100";
    /**
     * Google Play's reserved static test product. Purchases of it reach the callback marked
     * sandbox "1".
     */
    private static final String TEST_SKU = "android.test.purchased";
    /**
     * Path of the pay server's receipt callback. An empty request list means the SDK never tried
     * to confirm a purchase.
     */
    private static final String CALLBACK = "/pay/googleplay/callback.ashx";

    /**
     * Holds the list delivered to onQuery. It stays null until the callback runs, which is the
     * condition the tests poll for.
     */
    private static class Query implements SDKTxwyPassport.ProductQueringListener {
        List<SkuDetails> skus;

        @Override
        public void onQuery(List<SkuDetails> result) {
            skus = result;
        }
    }

    /**
     * Registers the sku in the fake store at $0.99 (990000 micros, USD) before buying. The order
     * therefore carries amount "0.99". The purchase uses server "s1", mark "mark-1" and 3 as the
     * last argument.
     */
    private Pay pay(String sku) {
        store.addProduct(sku, "100 Gems", "$0.99", 990000, "USD");
        Pay pay = new Pay();
        SDKTxwyPassport.payWithProductID(game, sku, "s1", "mark-1", 3, pay);
        return pay;
    }

    /** Waits for the store's purchase screen and hands its answer back to the game. */
    private Intent answerStoreScreen() throws Exception {
        // The purchase screen is launched through an IntentSender, so the request appears only
        // after billing setup has finished on another thread.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).getLastIntentSenderRequest() != null;
            }
        });
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        Intent screen;
        // Skips any other activities started before the purchase screen. If the list runs out,
        // screen is null and getAction throws, failing the test.
        do {
            screen = shadowOf(app).getNextStartedActivity();
        } while (!PlayStoreBilling.ACTION_PURCHASE.equals(screen.getAction()));
        // RESPONSE_CODE 0 is billing's OK code and maps to RESULT_OK. Any other code, or a missing
        // extra that defaults to 1 (user canceled), maps to RESULT_CANCELED.
        shadowOf(game).callOnActivityResult(request.requestCode,
                screen.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                screen);
        return screen;
    }

    private static void awaitOutcome(final Pay pay) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends as soon as either counter is above 0. settle is called afterwards
                // so that work queued after the callback also runs before the assertions.
                return pay.payments + pay.cancels > 0;
            }
        });
        settle();
    }

    @Test
    public void queryWithProductsReturnsDetailsAndAnswersRepeatsFromItsCache() throws Exception {
        store.addProduct(GEMS, "100 Gems", "$0.99", 990000, "USD");
        final Query first = new Query();
        SDKTxwyPassport.queryWithProducts(game, Arrays.asList(GEMS), first);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return first.skus != null;
            }
        });
        assertEquals(1, first.skus.size());
        assertEquals(GEMS, first.skus.get(0).getSku());
        assertEquals("USD", first.skus.get(0).getCur());

        // The product is removed before the second query, and that result is checked without
        // waiting. The SDK must therefore answer it at once from what the first query cached.
        store.removeProduct(GEMS);
        Query again = new Query();
        SDKTxwyPassport.queryWithProducts(game, Arrays.asList(GEMS), again);
        assertEquals(GEMS, again.skus.get(0).getSku());
    }

    @Test
    public void googleInventoryWithNothingFoundCallsTheNoArgCallback() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // An id the store does not know must lead to the no-argument txwyDidInventory, not the
        // list variant.
        SDKTxwyPassport.googleInventory(game, "p", Arrays.asList("unknown"), "m",
                new SDKTxwyPassport.InventoryDelegete() {
                    @Override
                    public void txwyDidInventory() {
                        calls.add("none");
                    }

                    @Override
                    public void txwyDidInventory(List<SkuDetails> skus) {
                        calls.add("skus");
                    }
                });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !calls.isEmpty();
            }
        });
        // The list must hold exactly one "none" entry, so the callback fired once and only the
        // empty-result variant ran.
        assertEquals(Arrays.asList("none"), calls);
    }

    @Test
    public void unpaidPurchaseGetsAnOrderThenCancels() throws Exception {
        // Unlike the paid tests, nothing is handed out here, so the store screen's answer carries
        // no purchase and the flow cancels after the order was made.
        signInAsGuest();
        Pay pay = pay(GEMS);
        answerStoreScreen();
        awaitOutcome(pay);

        Map<String, String> order = server.requests("/srv/getorder.ashx").get(0);
        // The order must carry the signed-in guest's uid from SP, never the "0" sent when nobody
        // is signed in.
        assertEquals(String.valueOf(SP.getInt(game, Constants.UID, 0)), order.get("passportid"));
        assertFalse("0".equals(order.get("passportid")));
        assertEquals(GEMS, order.get("pid"));
        // The store's 990000 micros become the string "0.99".
        assertEquals("0.99", order.get("amount"));
        assertEquals("USD", order.get("currency"));
        assertEquals(1, pay.cancels);
        assertNull(pay.paid);
        // With nothing bought, no receipt reaches the callback.
        assertTrue(server.requests(CALLBACK).isEmpty());
    }

    @Test
    public void testPurchaseAcceptedByThePayServerIsConsumedAndPaid() throws Exception {
        signInAsGuest();
        // The server accepts payments of "100" in USD. The purchase event must therefore log
        // amount=100 currency=USD, not the store's 0.99 price.
        server.acceptPayments("100", "USD");
        store.handOut(TEST_SKU);
        Pay pay = pay(TEST_SKU);
        Intent screen = answerStoreScreen();
        awaitOutcome(pay);

        Map<String, String> callback = server.requests(CALLBACK).get(0);
        // sandbox "1" marks the test product. The receipt JSON must carry the store's
        // INAPP_PURCHASE_DATA unchanged.
        assertEquals("1", callback.get("sandbox"));
        assertEquals(screen.getStringExtra("INAPP_PURCHASE_DATA"),
                new JSONObject(callback.get("receipt")).getString("INAPP_PURCHASE_DATA"));
        assertNotNull(pay.paid);
        assertEquals(TEST_SKU, pay.paid.getSku());
        // A paid purchase is consumed, so the store no longer owns the sku.
        assertFalse(store.owns(TEST_SKU));
        String events = logs("AppEventsLogger");
        assertTrue(events, events.contains(" amount=100 currency=USD"));
        // Equal first and last positions mean logPurchase was not logged twice for one payment.
        assertEquals(events.indexOf("logPurchase"), events.lastIndexOf("logPurchase"));
    }

    @Test
    public void refusedPaymentCancelsKeepsThePurchaseAndSchedulesARetry() throws Exception {
        signInAsGuest();
        // No acceptPayments call, so the server refuses the callback. Setting a retry interval
        // makes the SDK schedule another attempt.
        server.setRetryInterval(1);
        store.handOut(TEST_SKU);
        Pay pay = pay(TEST_SKU);
        answerStoreScreen();
        // The retry runs on a HandlerThread, and retryThread finds it by name.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return retryThread() != null;
            }
        });
        HandlerThread retry = retryThread();
        assertTrue(retry.isAlive());
        // Quitting the handler thread and interrupting the sleeping timer keep a second callback
        // from being sent. The single CALLBACK request asserted below depends on both.
        retry.quit();
        stopRetryTimer();
        awaitOutcome(pay);

        assertEquals(1, pay.cancels);
        assertEquals(1, server.requests(CALLBACK).size());
        // A refused payment leaves the purchase unconsumed, so the store still owns it for a later
        // retry.
        assertTrue(store.owns(TEST_SKU));
    }

    @Test
    public void failedBillingSetupCancelsWithErrorToast() throws Exception {
        // With a null store, billing setup fails. The toast is the ERROR_INFO string with "01"
        // filled in.
        registerStore(null);
        Pay pay = pay(GEMS);
        awaitOutcome(pay);

        assertEquals(1, pay.cancels);
        assertEquals(String.format(string("ERROR_INFO"), "01"), lastToast());
    }

    @Test
    public void unsignedPurchaseOfANormalSkuIsRejected() throws Exception {
        signInAsGuest();
        // Handing out GEMS gives a purchase that is rejected, unlike TEST_SKU, so no receipt is
        // ever sent.
        store.handOut(GEMS);
        Pay pay = pay(GEMS);
        answerStoreScreen();
        awaitOutcome(pay);

        assertEquals(1, pay.cancels);
        assertTrue(server.requests(CALLBACK).isEmpty());
    }

    @Test
    public void orderRefusedForAPlayerNotSignedIn() throws Exception {
        // No sign-in. The order goes out with passportid "0", is refused, and the store screen is
        // never opened.
        Pay pay = pay(GEMS);
        awaitOutcome(pay);

        assertEquals("0", server.requests("/srv/getorder.ashx").get(0).get("passportid"));
        assertEquals(1, pay.cancels);
        assertEquals("Please sign in first", lastToast());
        assertNull(shadowOf(game).getLastIntentSenderRequest());
    }

    /**
     * Scans all threads for a live HandlerThread named "handler-thread". It returns null until one
     * exists, which is the condition the caller polls on.
     */
    private static HandlerThread retryThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals("handler-thread") && t.isAlive()) {
                return (HandlerThread) t;
            }
        }
        return null;
    }

    /** Ends the SDK's timer thread that sleeps the retry interval before posting the retry. */
    private static void stopRetryTimer() throws Exception {
        // Each poll interrupts every thread whose stack mentions IabPayment while it is inside
        // Thread.sleep. The wait ends only when no stack mentions IabPayment at all. The stack
        // text is used because the test has no handle on that thread.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean busy = false;
                for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                    String stack = Arrays.toString(t.getValue());
                    if (stack.contains(IabPayment.class.getName())) {
                        busy = true;
                        if (stack.contains("java.lang.Thread.sleep")) {
                            t.getKey().interrupt();
                        }
                    }
                }
                // A thread that is running IabPayment code but not sleeping is left alone and
                // checked again on the next poll.
                return !busy;
            }
        });
    }
}
