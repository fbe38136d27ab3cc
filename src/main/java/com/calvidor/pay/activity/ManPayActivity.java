/*
 * Shows a checkout screen for one product and runs a Google Play Billing purchase through ManPay.
 * onCreate reads a product bundle and two request bundles from the launching Intent. It copies the
 * request values into ManSigner's static fields, builds an OrderParams and creates ManPay with a
 * callback. The callback turns status codes into a toast, a resume dialog, or a result code
 * followed by finish. Billing starts from a delayed auto-start runnable or from the confirm
 * button, and both go through startPayment. A loading overlay is shown and hidden from the
 * callbacks by posting to the UI thread.
 */
package com.calvidor.pay.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.brinotor.http.util.FastJsonTools;
import com.calvidor.pay.ManPay;
import com.calvidor.pay.R;
import com.calvidor.pay.OrderParams;
import com.calvidor.pay.util.StringUtils;
import com.calvidor.pay.http.ManSigner;
import com.calvidor.pay.view.MessageDialog;

import java.util.HashMap;
import java.util.List;

public class ManPayActivity extends Activity {
    private ManPay manPay;
    private String goodsId;
    private String goodsAmount;
    private String goodsName;
    private String extra;
    private ImageView backButton;
    private TextView priceView;
    private TextView goodsValueView;
    private TextView payMethodView;
    private TextView retryView;
    private RelativeLayout loadingView;
    /**
     * Set by onPurchasesQueried and read by the Continue button of the unfinished-order dialog.
     */
    private List<Purchase> purchases;
    private Runnable autoStart;
    /**
     * Becomes true only on status 1000. After that, startPayment shows a toast instead of
     * launching billing.
     */
    private boolean initFailed = false;

    /**
     * Shows the overlay before launchBillingFlow so the screen stays covered while billing opens.
     * hideLoading removes the overlay when onPayResult arrives.
     */
    private void startPayment() {
        // Check if initialization failed
        if (initFailed) {
            showToast(getString(R.string.google_payment_initialization_failed));
            return;
        }

        showLoading();
        manPay.launchBillingFlow(this);
    }

    private void showToast(String message) {
        Toast.makeText(ManPayActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts to the UI thread so ManPay callbacks may call it from any thread. It does nothing if
     * the overlay was never created.
     */
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != loadingView && loadingView.getVisibility() == View.VISIBLE) {
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Only the first call inflates the overlay and attaches it with addContentView. Later calls
     * just make it visible again, so repeated calls do not stack overlays.
     */
    public void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == loadingView) {
                    loadingView = (RelativeLayout) getLayoutInflater().inflate(R.layout.view_circular_progress, null);
                    LinearLayout.LayoutParams loadingViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    addContentView(loadingView, loadingViewParams);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_pay);
        Intent intent = getIntent();
        Bundle goodsBundle = intent.getBundleExtra("goodsBundle");
        // Without the product bundle the screen closes before any view or ManPay is set up. This
        // is why onDestroy checks manPay for null.
        if (goodsBundle == null) {
            showToast(getString(R.string.no_correct_payment_information));
            finish();
            return;
        }

        // A failure to tint the title bar is ignored, so the screen still opens with the layout's
        // default colour.
        try {
            findViewById(R.id.rl_title).setBackgroundColor(getResources().getColor(R.color.violet_D15CFF));
        } catch (Exception ignored) {
        }

        goodsId = goodsBundle.getString("goodsId");
        goodsAmount = goodsBundle.getString("goodsAmount");
        goodsName = goodsBundle.getString("goodsName");
        extra = goodsBundle.getString("Extra");
        String notifyUri = goodsBundle.getString("notifyUri");

        // Request headers and parameters used by the server calls
        Bundle httpHeadBundle = intent.getBundleExtra("httpHeadBundle");
        // ManSigner holds these in static fields, so each launch replaces the values left by the
        // previous one. A missing bundle counts as an empty one.
        if (httpHeadBundle == null) {
            httpHeadBundle = Bundle.EMPTY;
        }
        ManSigner.mkci = httpHeadBundle.getString("x-mk-mkci");
        ManSigner.yqKey = httpHeadBundle.getString("X-Yq-Key");
        ManSigner.authToken = httpHeadBundle.getString("Authorization");
        ManSigner.anonymousFlag = httpHeadBundle.getString("yq_is_anonymous");

        Bundle httpParamsBundle = intent.getBundleExtra("httpParamsBundle");
        if (httpParamsBundle == null) {
            httpParamsBundle = Bundle.EMPTY;
        }
        ManSigner.timestamp = httpParamsBundle.getString("gts");
        ManSigner.appUid = httpParamsBundle.getString("gaui");
        ManSigner.uid = httpParamsBundle.getString("gui");
        ManSigner.userToken = httpParamsBundle.getString("gut");

        View goodsView = findViewById(R.id.view_goods);
        priceView = findViewById(R.id.tv_price);
        // toStr turns a missing amount or name into an empty string, so the view never shows null.
        priceView.setText(StringUtils.toStr(goodsAmount));
        TextView tagView = goodsView.findViewById(R.id.tv_tag);
        goodsValueView = goodsView.findViewById(R.id.tv_value);
        tagView.setText(R.string.consumer_goods);
        goodsValueView.setText(StringUtils.toStr(goodsName));

        View payView = findViewById(R.id.view_pay);
        // tagView is reused because the same tv_tag and tv_value ids exist inside each row. For
        // that reason the lookups are scoped to the row view.
        tagView = payView.findViewById(R.id.tv_tag);
        payMethodView = payView.findViewById(R.id.tv_value);
        tagView.setText(R.string.payment_method);
        payMethodView.setText(R.string.Google_Payment);

        retryView = findViewById(R.id.tv_retry_pay);

        backButton = findViewById(R.id.iv_left);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManPayActivity.this.finish();
            }
        });

        OrderParams orderParams = new OrderParams();
        orderParams.setSku(goodsId);
        orderParams.setExtra(extra);
        orderParams.setNotifyUrl(notifyUri);
        // The extra payload is Base64-encoded JSON carrying the obfuscated billing ids
        HashMap<String, String> map = null;
        try {
            map = FastJsonTools.parseStringMap(new String(Base64.decode(extra, Base64.DEFAULT)));
        } catch (Exception ignored) {
        }
        // When the payload is missing, not Base64 or yields no map, the account and profile ids
        // stay unset on the order.
        if (map != null) {
            orderParams.setAccountId(map.get("obfuscated_accountid"));
            orderParams.setProfileId(map.get("obfuscated_profileid"));
        }

        // onServerNotifying covers the screen with the overlay, and onPurchasesQueried reveals the
        // retry link. onPayResult and onPayStarted decide whether the screen stays open or
        // finishes with a result code.
        manPay = new ManPay(getApplication(), new ManPay.PayCallback() {
            @Override
            public void onServerNotifying() {
                showLoading();
            }

            @Override
            public void onPurchasesQueried(final List<Purchase> purchases) {
                ManPayActivity.this.purchases = purchases;
                retryView.setVisibility(View.VISIBLE);
                // Each query replaces the click listener, so retry always resends the most recent
                // list passed to this callback.
                retryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        manPay.sendPurchasesToServer(purchases);
                    }
                });
            }

            @Override
            public void onPayResult(int stateCode) {
                // Every status first removes the overlay. For example, 1002 shows the cancel toast
                // and keeps the screen open for another try, while 1000 also blocks later
                // startPayment calls before finishing.
                hideLoading();
                if (stateCode == 1002) {
                    showToast(getString(R.string.payment_cancel));
                } else if (stateCode == 1000) {
                    initFailed = true;
                    ManPayActivity.this.setResult(stateCode);
                    ManPayActivity.this.finish();
                } else if (stateCode == 1005) {
                    // An unfinished order was found: offer to resend it
                    final MessageDialog messageDialog = new MessageDialog(ManPayActivity.this);
                    messageDialog.setInfoText(getString(R.string.your_unfinished_order_was_detected));
                    messageDialog.setLeftButton(getString(R.string.next_time), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            messageDialog.dismiss();
                        }
                    });
                    messageDialog.setRightButton(getString(R.string.Continue), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Continue needs a ManPay instance and a non-empty list saved by
                            // onPurchasesQueried. Otherwise the dialog stays open and a toast says
                            // the order was not found.
                            if (manPay == null || StringUtils.isEmptyList(purchases)) {
                                showToast(getString(R.string.can_not_find_the_order));
                            } else {
                                messageDialog.dismiss();
                                manPay.sendPurchasesToServer(purchases);
                            }
                        }
                    });
                    messageDialog.show();
                } else {
                    // Any other code is handed back to the caller as the activity result.
                    ManPayActivity.this.setResult(stateCode);
                    ManPayActivity.this.finish();
                }
            }

            @Override
            public void onPayStarted() {
                // Ends this screen with result 1001 as soon as ManPay reports that billing has
                // started.
                ManPayActivity.this.setResult(1001);
                ManPayActivity.this.finish();
            }
        });
        // The order is set before the auto-start is posted, so startPayment never runs without
        // product info.
        manPay.setProductInfo(orderParams);

        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPayment();
            }
        });

        // Auto-start after 1000 ms, posted through the back button's handler and removed again on
        // destroy. A tap on confirm can start billing again.
        autoStart = new Runnable() {
            @Override
            public void run() {
                startPayment();
            }
        };
        // backButton serves only as a handler host here. removeCallbacks in onDestroy must use
        // this same view and runnable.
        backButton.postDelayed(autoStart, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // manPay is null only when onCreate returned early, in which case backButton and autoStart
        // were never set either.
        if (manPay != null) {
            backButton.removeCallbacks(autoStart);
            manPay.onDestroy();
        }
    }

}
