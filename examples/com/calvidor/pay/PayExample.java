/*
 * Drives the checkout screen as a calling app would. It builds ManPayActivity from a checkout
 * intent for one SKU, with a notify URL that points at a local NotifyServer, and prints the price,
 * goods and payment rows. It then lets the screen run unpaid and prints the toast it shows.
 * Finally it marks the SKU paid, clicks confirm, waits for the screen to finish, and prints what
 * the server received and the result code.
 */
package com.calvidor.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.calvidor.pay.activity.ManPayActivity;
import com.calvidor.pay.notify.NotifyServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the calling app: starts the checkout screen with the three bundles, lets the auto-start
 * run unpaid (the billing stand-in's default), then pays and confirms again.
 * Run: mvn -B test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    @Test
    public void checkout() throws Exception {
        try (NotifyServer server = new NotifyServer()) {
            String sku = "coins_500";
            Activity screen = Robolectric.buildActivity(ManPayActivity.class,
                    PayTestSupport.checkoutIntent(sku, server.getUrl())).setup().get();
            System.out.println("price:   " + ((TextView) screen.findViewById(R.id.tv_price)).getText());
            System.out.println("goods:   " + row(screen.findViewById(R.id.view_goods)));
            System.out.println("method:  " + row(screen.findViewById(R.id.view_pay)));

            // Advancing the main looper by one second runs whatever the screen posted with a delay
            // up to then; the next line keeps idling until a toast exists.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            PayTestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
            System.out.println("toast:   " + ShadowToast.getTextOfLatestToast());

            // Marks the SKU paid before the click, so the second attempt runs with the purchase in
            // place.
            BillingClient.payForTesting(sku);
            screen.findViewById(R.id.btn_confirm).performClick();
            // isFinishing turns true once the activity calls finish, so this waits until the flow
            // closes the screen.
            PayTestSupport.idleUntil(screen::isFinishing);
            System.out.println("notified: " + server.lastParams.get("purchaseDatas"));
            System.out.println("result:  " + shadowOf(screen).getResultCode() + (screen.isFinishing() ? ", screen closed" : ""));
        }
    }

    /**
     * Reads the tag and value TextViews inside one row view and joins them as "tag: value".
     */
    private static String row(View row) {
        return ((TextView) row.findViewById(R.id.tv_tag)).getText() + ": " + ((TextView) row.findViewById(R.id.tv_value)).getText();
    }
}
