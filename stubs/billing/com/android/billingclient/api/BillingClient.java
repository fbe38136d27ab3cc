/*
 * Stand-in for the Google Play Billing library (not served by the registries here): only what
 * this project calls, answering on the main looper like the real client. See BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A billing client with no store behind it. Every purchase is unpaid (USER_CANCELED) unless a
 * test has called {@link #payForTesting}; a paid SKU's purchase stays owned, across clients, as
 * on a device's account, until it is consumed.
 */
public class BillingClient {
    private static final Set<String> PAID_SKUS = ConcurrentHashMap.newKeySet();
    /** Owned purchases by token. */
    private static final Map<String, Purchase> OWNED = new ConcurrentHashMap<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: from now on the billing flow for sku is paid. */
    public static void payForTesting(String sku) {
        PAID_SKUS.add(sku);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener skuListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) {
            details.add(new SkuDetails(sku));
        }
        main.post(() -> skuListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * No purchase screen is shown, unlike Google Play; the result depends only on OWNED and
     * PAID_SKUS.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        for (Purchase owned : OWNED.values()) {
            if (owned.getSku().equals(sku)) {
                main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null));
                return result(BillingResponseCode.OK);
            }
        }
        if (!PAID_SKUS.contains(sku)) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        try {
            String json = new JSONObject().put("productId", sku).put("purchaseToken", UUID.randomUUID().toString())
                    .put("obfuscatedAccountId", params.accountId).put("obfuscatedProfileId", params.profileId).toString();
            Purchase purchase = new Purchase(json, sign(json));
            OWNED.put(purchase.getPurchaseToken(), purchase);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
            return result(BillingResponseCode.OK);
        } catch (JSONException e) {
            return result(BillingResponseCode.ERROR);
        }
    }

    /**
     * skuType is ignored, so owned purchases of every type come back, whereas the real client
     * returns only those of the requested type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(OWNED.values()));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        int code = OWNED.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> consumeListener.onConsumeResponse(result(code), token));
    }

    /** The store's signature of a purchase's JSON: Base64 of its SHA-256. */
    static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Nothing is checked here, whereas the real build() throws when no purchases-updated
         * listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
