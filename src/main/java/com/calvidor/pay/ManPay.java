/*
 * Runs one in-app purchase through the Play Billing library and reports each outcome to the app as
 * a PayResultCode through PayCallback. Construction connects a BillingClient, and a successful
 * setup queries existing in-app purchases. launchBillingFlow looks up the SKU held in OrderParams
 * and opens the purchase screen. The class is its own listener, so a purchase update arrives in
 * onPurchasesUpdated, which posts matching purchases to the notify URL; the server's reply decides
 * which purchase tokens are consumed. setProductInfo must be called before launchBillingFlow or
 * any purchase update, since both read productInfo.
 */
package com.calvidor.pay;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.brinotor.http.core.RequestParams;
import com.brinotor.http.exception.HttpException;
import com.calvidor.pay.http.ManCallbackListener;
import com.calvidor.pay.http.ManRequestBuilder;
import com.calvidor.pay.http.NotifyPayBean;
import com.calvidor.pay.http.NotifyValueBean;
import com.calvidor.pay.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ManPay implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Used with android.util.Log directly, so these lines are not gated by HttpLogger's enabled
     * flag.
     */
    private static final String TAG = "ManPay";
    /**
     * Replaced by a new client on every initBillingClient call.
     */
    private BillingClient billingClient;
    /**
     * Source of the SKU, the account and profile ids, and the notify URL.
     */
    private OrderParams productInfo;
    private Application application;
    private PayCallback callback;

    /**
     * Values 1000 to 1005 handed to PayCallback.onPayResult.
     */
    public interface PayResultCode {
        int INIT_SUCCESS = 1000;
        int CONSUME_SUCCESS = 1001;
        int PURCHASE_CANCELED = 1002;
        int PURCHASE_ERROR = 1003;
        int PURCHASE_FAILED = 1004;
        int ALREADY_OWNED = 1005;
    }

    /**
     * onServerNotifying fires just before the server request; onPurchasesQueried gets only a
     * non-empty purchase list.
     */
    public interface PayCallback {
        void onPayStarted();

        void onPayResult(int resultCode);

        void onServerNotifying();

        void onPurchasesQueried(List<Purchase> purchases);
    }

    public ManPay(Application application, PayCallback callback) {
        this.application = application;
        this.callback = callback;
        // Connecting here means onBillingSetupFinished may arrive before setProductInfo has been
        // called.
        initBillingClient();
    }

    /**
     * Runs once per consumed token, so consuming several purchases gives several onPayResult
     * calls: CONSUME_SUCCESS for OK, PURCHASE_FAILED for any other code.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (callback != null)
                    callback.onPayResult(PayResultCode.CONSUME_SUCCESS);
            } else {
                if (callback != null)
                    callback.onPayResult(PayResultCode.PURCHASE_FAILED);
            }
        }
    };

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // An OK result leads to queryPurchases, which calls back only if purchases exist; any
        // other result is reported as INIT_SUCCESS.
        if (billingClient != null && responseCode == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
        } else if (callback != null) callback.onPayResult(PayResultCode.INIT_SUCCESS);
    }

    /**
     * No reconnect is attempted; the client stays disconnected until initBillingClient runs again.
     */
    @Override
    public void onBillingServiceDisconnected() {

    }

    /*
     * 消耗购买
     *
     * @param purchaseToken 购买凭证
     * */
    public void consumePurchase(String purchaseToken) {
        // Silently ignored when no client exists; there is no callback.
        if (billingClient == null)
            return;

        ConsumeParams flowParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // Asynchronous; the outcome arrives in consumeListener.
        billingClient.consumeAsync(flowParams, consumeListener);
    }

    public void initBillingClient() {
        // setListener(this) routes every purchase update to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            // A new client is not ready, so this starts the connection, and its result comes back
            // through onBillingSetupFinished.
            billingClient.startConnection(this);
        }
    }

    public void onDestroy() {
        Log.d(TAG, "ON_DESTROY");
        // Ends the connection only while ready, so calling this twice is harmless.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            billingClient.endConnection();
        }
    }

    /**
     * SKU details are fetched first because BillingFlowParams is built from a SkuDetails object,
     * not a bare id. Anything thrown synchronously, such as from a null productInfo, is printed
     * and swallowed with no callback.
     */
    public void launchBillingFlow(Activity activity) {
        try {
            if (billingClient == null)
                return;

            String skuId = productInfo.getSku();
            List<String> skuList = new ArrayList<> ();
            skuList.add(skuId);
            // "inapp" restricts the lookup to one-time products rather than subscriptions.
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setType("inapp").setSkusList(skuList).build();
            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // A null result returns with no callback.
                    if (billingResult == null) {
                        Log.wtf(TAG, "onSkuDetailsResponse: null BillingResult");
                        return;
                    }

                    int response = billingResult.getResponseCode();
                    String debugMessage = billingResult.getDebugMessage();
                    Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);

                    // OK launches the flow; any other response code reports PURCHASE_ERROR.
                    if (response == BillingClient.BillingResponseCode.OK) {
                        // An OK response with no details is only logged, so the app receives no
                        // result.
                        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                            Log.e(TAG,
                                    "onSkuDetailsResponse: " +
                                            "Found null SkuDetails. " +
                                            "Check to see if the SKUs you requested are correctly published " +
                                            "in the Google Play Console.");
                        } else {
                            for (SkuDetails details : skuDetailsList) {
                                // A flow is launched for every entry whose SKU equals the
                                // requested SKU.
                                if (details.getSku().equals(productInfo.getSku())) {
                                    // The account and profile ids from OrderParams are passed
                                    // through to the billing flow.
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(details).setObfuscatedAccountId(productInfo.getAccountId()).setObfuscatedProfileId(productInfo.getProfileId()).build();
                                    billingClient.launchBillingFlow(activity, billingFlowParams);
                                }
                            }
                        }
                    } else if (callback != null) callback.onPayResult(PayResultCode.PURCHASE_ERROR);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Response codes not listed in the switch are only logged and give no callback.
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.d(TAG, "onPurchasesUpdated: null purchase list");
                   callback.onPayResult(PayResultCode.PURCHASE_ERROR);
                } else {
                    // Each purchase whose SKU matches is sent in its own one-item list, so two
                    // matches mean two server requests; other SKUs are ignored.
                    for (Purchase purchase : purchases) {
                        if (purchase.getSku().equals(productInfo.getSku())) {
                            List<Purchase> purchaseList = new ArrayList<>();
                            purchaseList.add(purchase);
                            Log.d(TAG, "onPurchasesUpdated: notifyGooglePay");
                            sendPurchasesToServer(purchaseList);
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                callback.onPayResult(PayResultCode.PURCHASE_CANCELED);
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                callback.onPayResult(PayResultCode.ALREADY_OWNED);
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG,
                        "onPurchasesUpdated: Developer error means that Google Play " +
                                "does not recognize the configuration. If you are just getting started, " +
                                "make sure you have configured the application correctly in the " +
                                "Google Play Console. The SKU product ID must match and the APK you " +
                                "are using must be signed with release keys."
                );
                callback.onPayResult(PayResultCode.PURCHASE_ERROR);
                break;
        }
    }

    public void sendPurchasesToServer(List<Purchase> purchases) {

        // A null or empty list returns before onServerNotifying, so nothing is reported.
        if (StringUtils.isEmptyList(purchases)) {
            return;
        }

        if (callback != null) callback.onServerNotifying();

        RequestParams params = new RequestParams();

        List<String> purchaseItems = new ArrayList<>();
        List<String> purchaseDatas = new ArrayList<>();
        List<String> purchaseSignatures = new ArrayList<>();

        for (Purchase purchase : purchases) {
            // Data and signature lists are filled in the same order, so index i of each belongs to
            // purchase i.
            purchaseDatas.add(purchase.getOriginalJson());
            purchaseSignatures.add(purchase.getSignature());
        }

        params.put("purchaseItems", purchaseItems);
        params.put("purchaseDatas", purchaseDatas);
        params.put("purchaseSignatures", purchaseSignatures);
        // The reply is parsed into NotifyPayBean and ends in one of three callbacks: success, HTTP
        // failure or a custom return code.
        ManRequestBuilder.request(productInfo.getNotifyUrl(), params, new ManCallbackListener<NotifyPayBean>() {
            @Override
            public void onSuccess(NotifyPayBean result) {
                if (result == null) {
                    // A null body returns with no callback.
                    return;
                }
                // Only status 1 with a token map leads to consumption. A purchase is consumed only
                // when the server's entry for its purchase token allows it, and disallowed ones are
                // left unconsumed without a callback.
                if (result.getStatus() == 1 && result.getConsumePurchaseTokens() != null) {
                    for (Purchase purchase : purchases) {
                        NotifyValueBean value = result.getConsumePurchaseTokens().get(purchase.getPurchaseToken());
                        if (value != null && value.isCanConsume()) {
                            consumePurchase(purchase.getPurchaseToken());
                        }
                    }
                } else {
                    // Any status other than 1, or a missing token map, reports PURCHASE_FAILED
                    // without consuming.
                    if (callback != null) {
                        callback.onPayResult(PayResultCode.PURCHASE_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(HttpException e) {
                // A transport failure, like a custom error below, leaves the purchase unconsumed
                // and reports PURCHASE_FAILED.
                if (callback != null) {
                    callback.onPayResult(PayResultCode.PURCHASE_FAILED);
                }
            }

            @Override
            public void onCustomException(String retCode, String errorMessage) {
                if (callback != null) {
                    callback.onPayResult(PayResultCode.PURCHASE_FAILED);
                }
            }
        });
    }

    public void queryPurchases() {
        // Only logs when the client is not ready; the query still runs.
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        // A synchronous call that returns the client's current in-app purchases.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");
        // A null or empty result gives no callback.
        if (result == null ||
                result.getPurchasesList() == null ||
                result.getPurchasesList().isEmpty()) {
            return;
        }
        if (callback != null) callback.onPurchasesQueried(result.getPurchasesList());
    }

    public void setProductInfo(OrderParams productInfo) {
        this.productInfo = productInfo;
    }
}
