/*
 * Stand-in for the app's payment-notify server, which is not part of this project: a JDK HTTP
 * server on 127.0.0.1 and a free port, started by the tests and examples. Its URL is the
 * goods bundle's notifyUri.
 */
package com.calvidor.pay.notify;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvidor.pay.http.ManSigner;
import com.calvidor.pay.http.NotifyPayBean;
import com.calvidor.pay.http.NotifyValueBean;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks gsn over every param it receives (query and form) as ManSigner computes it, then
 * answers {"response": NotifyPayBean}: each purchase's token with canConsume true when the
 * store's signature matches its data. Status is 1 when every purchase names its token, else 0.
 * A wrong gsn or an unreadable request gets {"error_response": {code, message}}.
 */
public class NotifyServer implements AutoCloseable {
    public static final int CODE_BAD_SIGN = 40001;
    public static final int CODE_UNREADABLE = 40002;

    private final HttpServer server;
    /** The last request as received, for the tests to look at. */
    public volatile Headers lastHeaders;
    public volatile Map<String, String> lastParams;

    public NotifyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/notify", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/notify";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String reply;
        try {
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            lastHeaders = exchange.getRequestHeaders();
            lastParams = params;
            Map<String, String> signed = new HashMap<>(params);
            String gsn = signed.remove(ManSigner.KEY_SIGN);
            reply = ManSigner.signPost(null, signed).equals(gsn) ? notify(params) : error(CODE_BAD_SIGN, "invalid signature");
        } catch (Exception e) {
            reply = error(CODE_UNREADABLE, "unreadable request: " + e);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String notify(Map<String, String> params) throws Exception {
        List<String> datas = JSON.parseArray(params.get("purchaseDatas"), String.class);
        List<String> signatures = JSON.parseArray(params.get("purchaseSignatures"), String.class);
        HashMap<String, NotifyValueBean> tokens = new HashMap<>();
        int status = 1;
        for (int i = 0; i < datas.size(); i++) {
            String token = JSON.parseObject(datas.get(i)).getString("purchaseToken");
            if (token == null) {
                status = 0;
                continue;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(datas.get(i).getBytes(StandardCharsets.UTF_8));
            NotifyValueBean value = new NotifyValueBean();
            value.setCanConsume(Base64.getEncoder().encodeToString(digest).equals(signatures.get(i)));
            tokens.put(token, value);
        }
        NotifyPayBean bean = new NotifyPayBean();
        bean.setStatus(status);
        bean.setConsumePurchaseTokens(tokens);
        return JSON.toJSONString(Collections.singletonMap("response", bean));
    }

    private static String error(int code, String message) {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        return JSON.toJSONString(Collections.singletonMap("error_response", error));
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
    }
}
