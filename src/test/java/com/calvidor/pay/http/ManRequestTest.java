/*
 * Sends a notify request through ManRequestBuilder to a local NotifyServer after a screen has been
 * created from a checkout intent. Creating the screen hands the intent's header and param bundles
 * to ManSigner, and the request then carries them. The outcome is read from whichever listener
 * callback fires first. A second request whose query makes the server reject the signature must
 * arrive through onCustomException.
 */
package com.calvidor.pay.http;

import static com.calvidor.pay.PayTestSupport.checkoutIntent;
import static com.calvidor.pay.PayTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brinotor.http.core.RequestParams;
import com.brinotor.http.exception.HttpException;
import com.calvidor.pay.activity.ManPayActivity;
import com.calvidor.pay.notify.NotifyServer;
import com.sun.net.httpserver.Headers;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notify request as the server receives it, and the server's refusal as the caller sees it. */
@RunWith(RobolectricTestRunner.class)
public class ManRequestTest {

    @Test
    public void notifyRequestCarriesHeadersSystemParamsAndAnAcceptedSignature() throws Exception {
        try (NotifyServer server = new NotifyServer()) {
            // The screen takes the header and param bundles into ManSigner.
            Robolectric.buildActivity(ManPayActivity.class, checkoutIntent("p8", server.getUrl())).create();
            // A one-slot array so the anonymous listener can store its result where idleUntil can
            // poll it.
            Object[] outcome = new Object[1];
            ManCallbackListener<NotifyPayBean> listener = new ManCallbackListener<NotifyPayBean>() {
                @Override
                public void onSuccess(NotifyPayBean result) {
                    outcome[0] = result;
                }

                @Override
                public void onFailure(HttpException e) {
                    outcome[0] = e;
                }

                @Override
                public void onCustomException(String code, String message) {
                    // Code and message are joined with one space, which is the form compared after
                    // the rejected request.
                    outcome[0] = code + " " + message;
                }
            };

            ManRequestBuilder.request(server.getUrl(), purchaseParams(), listener);
            assertTrue(idleUntil(() -> outcome[0] != null));
            // A status of 1 is what the server returns when it accepts the request.
            assertEquals(1, ((NotifyPayBean) outcome[0]).getStatus());
            Headers headers = server.lastHeaders;
            assertEquals("mkci-1", headers.getFirst("x-mk-mkci"));
            assertEquals("yq-key-1", headers.getFirst("X-Yq-Key"));
            assertEquals("Bearer token-1", headers.getFirst("Authorization"));
            assertEquals("0", headers.getFirst("yq_is_anonymous"));
            // Kept to show the next request carries a different id.
            String requestId = headers.getFirst("x-request-id");
            Map<String, String> params = server.lastParams;
            assertEquals("md5", params.get("gsm"));
            assertEquals("json", params.get("gft"));
            assertEquals("1700000000", params.get("gts"));
            assertEquals(ManSigner.VALUE_APP_KEY, params.get("gak"));
            // gat is sent as an empty string rather than left out.
            assertEquals("", params.get("gat"));
            assertEquals("app-uid-1", params.get("gaui"));
            assertEquals("uid-1", params.get("gui"));
            assertEquals("user-token-1", params.get("gut"));

            // Cleared so the wait below sees only the second callback.
            outcome[0] = null;
            ManRequestBuilder.request(server.getUrl() + "?gsn-uncovered=1", purchaseParams(), listener);
            assertTrue(idleUntil(() -> outcome[0] != null));
            assertEquals(NotifyServer.CODE_BAD_SIGN + " invalid signature", outcome[0]);
            assertNotEquals(requestId, server.lastHeaders.getFirst("x-request-id"));
        }
    }

    private static RequestParams purchaseParams() {
        RequestParams params = new RequestParams();
        // Both values are lists, each with one entry.
        params.put("purchaseDatas", Collections.singletonList("{\"purchaseToken\":\"t8\"}"));
        params.put("purchaseSignatures", Collections.singletonList("unsigned"));
        return params;
    }
}
