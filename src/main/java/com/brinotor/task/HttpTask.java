/*
 * Carries one request from its caller to a worker thread and back to the main thread. execute,
 * executeNew and executeConsume differ only in where run executes: a shared cached pool, a fresh
 * thread, or a single-thread pool. Each of them first calls onPreExecute on the caller's thread.
 * run lets the callback fill the params, encodes them as a UTF-8 form into the query for method 0
 * or into the body otherwise, reports the response headers, and fails on any status outside 200 to
 * 299. Results and failures are posted to the main looper, where onOver follows onSuccess,
 * onCustomException or onFailure.
 */
package com.brinotor.task;

import android.os.Handler;
import android.os.Looper;

import com.brinotor.http.core.RequestParams;
import com.brinotor.http.exception.HttpException;
import com.brinotor.task.callback.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * One HTTP request, run off the main thread through its callback's hooks: onParams and
 * onAsyncLastParams, the call itself (GET query or POST form, UTF-8), onAsyncAllHeaders and
 * onAsyncParsing; then, on the main thread, onSuccess, or onCustomException for a failure that
 * carries the server's error code and onFailure for any other, and onOver last.
 */
public class HttpTask implements Runnable {
    /**
     * The cached pool creates threads as needed and reuses idle ones, so parallel execute calls do
     * not queue behind each other.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /** Consume requests run one after another. */
    private static final ExecutorService CONSUME_POOL = Executors.newSingleThreadExecutor();

    private final String url;
    private final int method;
    private final RequestParams params;
    private final HttpCallback<Object> callback;
    /**
     * The LinkedHashMap sends headers in the order they were added; adding a name twice keeps the
     * later value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int type;

    @SuppressWarnings("unchecked")
    public HttpTask(String url, int method, RequestParams params, HttpCallback<?> callback) {
        this.url = url;
        this.method = method;
        this.params = params;
        // The unchecked cast lets run pass the Object result of onAsyncParsing to onSuccess; the
        // callback's real type parameter is not checked at runtime.
        this.callback = (HttpCallback<Object>) callback;
        // Writes the method into the params so that hooks reading params.getMethod see it.
        params.setMethod(method);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void execute() {
        start(POOL);
    }

    public void executeNew() {
        start(command -> new Thread(command).start());
    }

    public void executeConsume() {
        start(CONSUME_POOL);
    }

    private void start(Executor executor) {
        callback.onPreExecute();
        executor.execute(this);
    }

    @Override
    public void run() {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // onParams runs before onAsyncLastParams, so the last hook sees every param added
            // earlier before the params are encoded.
            callback.onParams(params);
            callback.onAsyncLastParams(params);
            String form = encode(params.getParamMap());
            String target = method == 0 ? url + (url.contains("?") ? "&" : "?") + form : url;
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            // Any method other than 0 is sent as a form post; setDoOutput makes HttpURLConnection
            // switch from GET to POST.
            if (method != 0) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + RequestParams.getCharset());
                // The body is written and the stream closed before getResponseCode, which sends
                // the request.
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(RequestParams.getCharset()));
                }
            }
            int code = conn.getResponseCode();
            // The headers are reported before the status check, so onAsyncAllHeaders also sees the
            // headers of error replies.
            callback.onAsyncAllHeaders(headersOf(conn));
            if (code < 200 || code > 299) {
                throw new HttpException(HttpException.HttpExceptionType.TYPE_0, code, "response status error code:" + code);
            }
            // The whole body is read and parsed on the worker thread, so a parsing exception lands
            // in the catch below just as a network error does.
            Object result = callback.onAsyncParsing(read(conn.getInputStream()));
            main.post(() -> {
                callback.onSuccess(result);
                callback.onOver();
            });
        } catch (Exception e) {
            HttpException failure;
            // An HttpException from a hook or from the status check is kept as it is. Any other
            // exception, including IOException, is wrapped as TYPE_2 with the cause attached.
            if (e instanceof HttpException) {
                failure = (HttpException) e;
            } else {
                failure = new HttpException(HttpException.HttpExceptionType.TYPE_2, e.getMessage());
                failure.setException(e);
            }
            main.post(() -> {
                if (failure.getErrorCode() != null) {
                    callback.onCustomException(failure.getErrorCode(), failure.getErrorMessage());
                } else {
                    callback.onFailure(failure);
                }
                callback.onOver();
            });
        }
    }

    /**
     * Keys and values are URL-encoded in UTF-8, and the params come out in the HashMap's iteration
     * order, not the order they were put in.
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), RequestParams.getCharset())).append('=')
                    .append(URLEncoder.encode(param.getValue(), RequestParams.getCharset()));
        }
        return form.toString();
    }

    private static Header[] headersOf(HttpURLConnection conn) {
        List<Header> list = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, so skipping that key
            // leaves only named headers. A header with several values becomes several Header
            // entries.
            if (field.getKey() != null) {
                for (String value : field.getValue()) {
                    list.add(new BasicHeader(field.getKey(), value));
                }
            }
        }
        return list.toArray(new Header[0]);
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString(RequestParams.getCharset());
        }
    }
}
