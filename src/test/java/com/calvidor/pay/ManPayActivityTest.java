/*
 * Drives ManPayActivity under Robolectric with intents built by PayTestSupport and a fresh
 * NotifyServer for each test. Purchases are arranged through BillingClient.payForTesting and
 * ownPurchase. Each test opens the screen and lets the main looper run, then checks the result
 * code, toasts, dialogs, what the server received, and whether the account still owns the
 * purchase. Cleanup closes the server and consumes every owned purchase, so one test's purchases
 * never reach the next.
 */
package com.calvidor.pay;

import static com.calvidor.pay.PayTestSupport.checkoutIntent;
import static com.calvidor.pay.PayTestSupport.idleUntil;
import static com.calvidor.pay.PayTestSupport.owned;
import static com.calvidor.pay.PayTestSupport.ownPurchase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.calvidor.pay.activity.ManPayActivity;
import com.calvidor.pay.notify.NotifyServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The checkout screen as a calling app starts it, against the billing and notify stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ManPayActivityTest {
    private NotifyServer server;

    @Before
    public void startServer() throws Exception {
        server = new NotifyServer();
    }

    @After
    public void stopServer() {
        server.close();
        // Without this, an unconsumed purchase left by one test would make the next screen find an
        // unfinished order.
        PayTestSupport.consumeAll();
    }

    private static ManPayActivity open(String sku, String notifyUri) {
        // setup() takes the activity through create, start and resume before returning it.
        return Robolectric.buildActivity(ManPayActivity.class, checkoutIntent(sku, notifyUri)).setup().get();
    }

    private static void autoStart() {
        // Advances the main looper's clock by a second, so work the screen posts with a delay of
        // up to that long gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }

    @Test
    public void screenShowsTheOrderAndBackClosesBeforeBillingStarts() {
        ActivityController<ManPayActivity> controller = Robolectric.buildActivity(ManPayActivity.class,
                checkoutIntent("p1", server.getUrl())).setup();
        ManPayActivity screen = controller.get();
        View content = screen.getWindow().getDecorView();
        assertEquals("$4.99", text(content, R.id.tv_price));
        assertEquals("500 Coins", text(screen.findViewById(R.id.view_goods), R.id.tv_value));
        assertEquals("Google Payment", text(screen.findViewById(R.id.view_pay), R.id.tv_value));
        // Back is pressed before the clock moves. The toast count checked after destroy shows that
        // nothing from the delayed start ran once the screen was gone.
        screen.findViewById(R.id.iv_left).performClick();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        autoStart();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withoutGoodsTheScreenToastsAndCloses() {
        ManPayActivity screen = Robolectric.buildActivity(ManPayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ManPayActivity.class)).setup().get();
        assertEquals(screen.getString(R.string.no_correct_payment_information), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        // manPay is never set when the goods are missing, so no billing client is built.
        assertNull(ReflectionHelpers.getField(screen, "manPay"));
    }

    @Test
    public void withoutExtraHeadersOrParamsTheScreenStillPays() throws Exception {
        BillingClient.payForTesting("p1b");
        Intent intent = checkoutIntent("p1b", server.getUrl());
        // Drops the encoded Extra and both header and param bundles, to show the screen copes
        // without them.
        intent.getBundleExtra("goodsBundle").remove("Extra");
        intent.removeExtra("httpHeadBundle");
        intent.removeExtra("httpParamsBundle");
        ManPayActivity screen = Robolectric.buildActivity(ManPayActivity.class, intent).setup().get();
        autoStart();
        assertTrue(idleUntil(screen::isFinishing));
        assertEquals(1001, shadowOf(screen).getResultCode());
    }

    @Test
    public void paidPurchaseIsNotifiedConsumedAndReturns1001() throws Exception {
        BillingClient.payForTesting("p2");
        ManPayActivity screen = open("p2", server.getUrl());
        autoStart();
        assertTrue(idleUntil(screen::isFinishing));
        assertEquals(1001, shadowOf(screen).getResultCode());
        // The server gets purchaseDatas as a JSON array of purchase JSON strings, one per
        // purchase.
        List<String> sent = JSON.parseArray(server.lastParams.get("purchaseDatas"), String.class);
        assertEquals(1, sent.size());
        Purchase purchase = new Purchase(sent.get(0), "");
        assertEquals("p2", purchase.getSku());
        // The account and profile ids from the intent's Extra must appear in the purchase sent to
        // the server.
        assertTrue(sent.get(0).contains("acc-7") && sent.get(0).contains("prof-7"));
        // A null here means the purchase was consumed after the server accepted it.
        assertNull(owned("p2"));
    }

    @Test
    public void unpaidPurchaseToastsAndConfirmTriesAgain() throws Exception {
        // p3 is not marked paid, so the flow ends with the payment_cancel toast and the screen
        // stays open for another try.
        ManPayActivity screen = open("p3", server.getUrl());
        autoStart();
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 1));
        assertEquals(screen.getString(R.string.payment_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Confirm launches billing again, which fails the same way and raises a second toast.
        screen.findViewById(R.id.btn_confirm).performClick();
        assertTrue(idleUntil(() -> ShadowToast.shownToastCount() == 2));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void ownedItemDialogNextTimeClosesAndContinueResends() throws Exception {
        // Owning p4 before the screen opens makes it find an unfinished order and show the dialog
        // once started.
        ownPurchase("p4");
        ManPayActivity screen = open("p4", server.getUrl());
        autoStart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.your_unfinished_order_was_detected), text(dialog.getWindow().getDecorView(), R.id.tv_info));
        // The left button only dismisses the dialog, and the screen stays open.
        dialog.findViewById(R.id.tv_left_btn).performClick();
        assertFalse(dialog.isShowing());

        screen.findViewById(R.id.btn_confirm).performClick();
        // Lets confirm's dialog show before its right button is clicked, which resends the owned
        // purchase and consumes it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_right_btn).performClick();
        assertTrue(idleUntil(screen::isFinishing));
        assertEquals(1001, shadowOf(screen).getResultCode());
        assertNull(owned("p4"));
    }

    @Test
    public void continueWithNoPurchaseFoundAtConnectToasts() {
        ManPayActivity screen = open("p4b", server.getUrl());
        // The screen's start is idled before p4b is owned, so the purchases it found at connect
        // are empty.
        shadowOf(Looper.getMainLooper()).idle();
        ownPurchase("p4b");
        autoStart();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Continue finds nothing from connect, toasts can_not_find_the_order and leaves the dialog
        // up.
        dialog.findViewById(R.id.tv_right_btn).performClick();
        assertEquals(screen.getString(R.string.can_not_find_the_order), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void retryLinkResendsUnfinishedPurchases() throws Exception {
        ownPurchase("p5");
        ManPayActivity screen = open("p5", server.getUrl());
        // Plain idle, without the clock step, is enough for the screen to find the owned purchase
        // and show the retry link.
        shadowOf(Looper.getMainLooper()).idle();
        View retry = screen.findViewById(R.id.tv_retry_pay);
        assertEquals(View.VISIBLE, retry.getVisibility());
        retry.performClick();
        assertTrue(idleUntil(screen::isFinishing));
        assertEquals(1001, shadowOf(screen).getResultCode());
        assertNull(owned("p5"));
    }

    @Test
    public void serverRefusalReturns1004AndKeepsThePurchase() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket yields a port nothing listens on, so the notify
        // request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The tampered query makes NotifyServer refuse the request, and the closed port cannot be
        // reached. Both must give 1004 and leave the purchase owned.
        String[] refusing = {server.getUrl() + "?tampered=1", "http://127.0.0.1:" + closedPort + "/notify"};
        for (int i = 0; i < refusing.length; i++) {
            // The index in the sku gives each pass its own purchase.
            BillingClient.payForTesting("p6-" + i);
            ManPayActivity screen = open("p6-" + i, refusing[i]);
            autoStart();
            assertTrue(refusing[i], idleUntil(screen::isFinishing));
            assertEquals(1004, shadowOf(screen).getResultCode());
            assertNotNull(owned("p6-" + i));
        }
    }

    @Test
    public void serverVerdictDecidesWhatIsConsumed() throws Exception {
        List<Integer> results = new ArrayList<>();
        // ManPay is driven directly, with a callback that only collects result codes.
        ManPay pay = new ManPay(RuntimeEnvironment.getApplication(), new ManPay.PayCallback() {
            public void onPayStarted() {
            }

            public void onPayResult(int resultCode) {
                results.add(resultCode);
            }

            public void onServerNotifying() {
            }

            public void onPurchasesQueried(List<Purchase> purchases) {
            }
        });
        OrderParams order = new OrderParams();
        order.setNotifyUrl(server.getUrl());
        pay.setProductInfo(order);

        ownPurchase("p6f");
        // The owned purchase's JSON with the signature "forged" reaches the server, yet no result
        // follows and the purchase is not consumed.
        pay.sendPurchasesToServer(Collections.singletonList(new Purchase(owned("p6f").getOriginalJson(), "forged")));
        assertTrue(idleUntil(() -> server.lastParams != null));
        // Not asserted, so it waits the full five seconds to give any late result time to appear.
        idleUntil(() -> !results.isEmpty());
        assertTrue(results.isEmpty());
        assertNotNull(owned("p6f"));

        // A purchase with only a productId yields PURCHASE_FAILED.
        pay.sendPurchasesToServer(Collections.singletonList(new Purchase("{\"productId\":\"p6f\"}", "")));
        assertTrue(idleUntil(() -> !results.isEmpty()));
        assertEquals(Integer.valueOf(ManPay.PayResultCode.PURCHASE_FAILED), results.get(0));
    }

    @Test
    public void billingFailuresReturnTheirCodes() {
        ManPayActivity screen = open("p7", server.getUrl());
        // Feeding an ERROR setup result straight to the listener closes the screen with 1000.
        ReflectionHelpers.<ManPay>getField(screen, "manPay").onBillingSetupFinished(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build());
        assertEquals(1000, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        screen = open("p7", server.getUrl());
        ReflectionHelpers.<ManPay>getField(screen, "manPay").onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR).build(), null);
        assertEquals(1003, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
