package com.calvidor.pay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.calvidor.pay.activity.ManPayActivity;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * What a calling app hands ManPayActivity, purchases owned on the billing stand-in's account, and
 * a wait that lets the main looper run.
 */
public final class PayTestSupport {
    private PayTestSupport() {
    }

    public static Intent checkoutIntent(String sku, String notifyUri) {
        Bundle goods = new Bundle();
        goods.putString("goodsId", sku);
        goods.putString("goodsAmount", "$4.99");
        goods.putString("goodsName", "500 Coins");
        String extra = "{\"obfuscated_accountid\":\"acc-7\",\"obfuscated_profileid\":\"prof-7\"}";
        goods.putString("Extra", Base64.encodeToString(extra.getBytes(), Base64.NO_WRAP));
        goods.putString("notifyUri", notifyUri);
        Bundle head = new Bundle();
        head.putString("x-mk-mkci", "mkci-1");
        head.putString("X-Yq-Key", "yq-key-1");
        head.putString("Authorization", "Bearer token-1");
        head.putString("yq_is_anonymous", "0");
        Bundle params = new Bundle();
        params.putString("gts", "1700000000");
        params.putString("gaui", "app-uid-1");
        params.putString("gui", "uid-1");
        params.putString("gut", "user-token-1");
        return new Intent(RuntimeEnvironment.getApplication(), ManPayActivity.class)
                .putExtra("goodsBundle", goods).putExtra("httpHeadBundle", head).putExtra("httpParamsBundle", params);
    }

    /** Runs the main looper until done holds, for at most five seconds; true if it held. */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** Buys sku through a client of its own, so the account owns an unconsumed purchase of it. */
    public static void ownPurchase(String sku) {
        BillingClient.payForTesting(sku);
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> {
        }).build();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku)).build(),
                (result, details) -> client.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account's unconsumed purchase of sku, or null. */
    public static Purchase owned(String sku) {
        for (Purchase purchase : account().queryPurchases("inapp").getPurchasesList()) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }

    /** Consumes whatever the account still owns, so that no test sees another's purchases. */
    public static void consumeAll() {
        BillingClient client = account();
        for (Purchase purchase : client.queryPurchases("inapp").getPurchasesList()) {
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> {
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingClient account() {
        return BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build();
    }
}
