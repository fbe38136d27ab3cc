/*
 * Holds the parameter names, header names and shared per-app values used by requests, and computes
 * the request signature. Signing joins a secret, the HTTP method, each key followed by its
 * URL-encoded value in sorted key order, and the secret again, then takes the lowercase MD5 hex
 * through Md5Utils. The mutable static fields (timestamp, tokens, ids) are read directly by
 * ManCallbackListener and ManRequestBuilder on each request. A lazily built singleton exposes only
 * the prefix.
 */
package com.calvidor.pay.http;

import com.brinotor.http.core.RequestParams;
import com.brinotor.http.exception.HttpException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;

public class ManSigner {
    public static final String KEY_BODY = "body";
    public static final String KEY_VERSION = "version";
    public static final String KEY_DEBUG = "debug";
    public static final String VALUE_MD5 = "md5";
    public static final String VALUE_JSON = "json";
    public static final String VALUE_APP_KEY = "YOUR_APP_KEY";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    /**
     * Copied unchanged into the gts parameter of each request, and so into its signature.
     */
    public static String timestamp;
    private static final String SIGN_SECRET = "YOUR_SIGN_SECRET";


    public static final String HEADER_YQ_KEY = "X-Yq-Key";
    public static final String HEADER_MKCI = "x-mk-mkci";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static String authToken;
    public static final String HEADER_IS_ANONYMOUS = "yq_is_anonymous";
    public static String anonymousFlag;
    public static final String HEADER_REQUEST_ID = "x-request-id";
    public static final String HEADER_ACCEPT_ENCODING = "X-Yq-Accept-Encoding";
    public static String yqKey;
    public static String mkci;

    public static final String HEADER_DATE = "X-Yq-Date";
    public static final String HEADER_TIMEZONE = "X-Yq-TimeZone";
    public static final String HEADER_REFERER = "Referer";
    public static final String HEADER_CLUB_REFERER = "clubReferer";


    private ManSigner() {
    }

    /**
     * Double-checked locking: the volatile instance field lets the unsynchronized first check see
     * only a fully built object, and the second check inside the lock stops two threads from both
     * creating one.
     */
    public static ManSigner getInstance() {
        if (instance == null) {
            synchronized (ManSigner.class) {
                if (instance == null) {
                    instance = new ManSigner();
                }
            }
        }
        return instance;
    }

    public static String appUid;
    public static String uid;
    public static String userToken;

    public String getPrefix() {
        return prefix;
    }

    private String prefix = "mk";

    private static volatile ManSigner instance;


    public static final String KEY_SIGN = "gsn";
    public static final String KEY_SIGN_METHOD = "gsm";
    public static final String KEY_FORMAT = "gft";
    public static final String KEY_TIMESTAMP = "gts";
    public static final String KEY_APP_KEY = "gak";
    public static final String KEY_ACCESS_TOKEN = "gat";
    public static final String KEY_APP_UID = "gaui";
    public static final String KEY_UID = "gui";
    public static final String KEY_USER_TOKEN = "gut";


    // URL 编码参数值，按 RFC 3986 处理空格、~ 和 *
    private static void appendEncodedParam(Map<String, String> params, StringBuilder toSign, Object key) throws UnsupportedEncodingException {
        // Keys are appended raw and only values are encoded, with no separators. Example: value "a
        // b*~" encodes to "a+b*%7E" and then becomes "a%20b%2A~".
        toSign.append(URLEncoder.encode(params.get(key), RequestParams.getCharset())
                .replace("+", "%20").replace("%7E", "~")
                .replace("*", "%2A"));
    }

    // 密钥 + 方法 + 按键排序的参数 + 密钥，取 MD5
    public static String signGet(Map<String, String> params) {
        Object[] keys = params.keySet().toArray();
        // String order is case-sensitive, so uppercase keys sort before lowercase. Example: {b=2,
        // a=1} hashes SIGN_SECRET + "GET" + "a1b2" + SIGN_SECRET.
        Arrays.sort(keys);
        StringBuilder toSign = new StringBuilder();
        toSign.append(SIGN_SECRET);
        toSign.append(METHOD_GET);
        for (Object key : keys) {
            toSign.append(key);
            try {
                appendEncodedParam(params, toSign, key);
            } catch (UnsupportedEncodingException e) {

            }
        }
        toSign.append(SIGN_SECRET);
        return Md5Utils.md5HexUtf8OrEmpty(toSign.toString());
    }


    public static String signPost(byte[] body, Map<String, String> params) throws HttpException {
        // The body joins the map under the key "body", so it is sorted and encoded like any
        // parameter. A null body, passed for file uploads, is signed as an empty string, and new
        // String(body) uses the platform default charset.
        if (body == null) {
            params.put(KEY_BODY, "");
        } else {
            params.put(KEY_BODY, new String(body));
        }
        Object[] keys = params.keySet().toArray();
        Arrays.sort(keys);
        StringBuilder toSign = new StringBuilder();
        toSign.append(SIGN_SECRET);
        toSign.append(METHOD_POST);
        for (Object key : keys) {
            toSign.append(key);
            try {
                appendEncodedParam(params, toSign, key);
            } catch (UnsupportedEncodingException e) {
                throw new HttpException(HttpException.HttpExceptionType.TYPE_6, e.getMessage());
            }
        }
        toSign.append(SIGN_SECRET);
        String sign = Md5Utils.md5HexUtf8OrEmpty(toSign.toString());
        // The body entry is removed after hashing, so the map has no body key when this returns.
        params.remove(KEY_BODY);
        return sign;
    }
}
