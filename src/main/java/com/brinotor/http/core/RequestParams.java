package com.brinotor.http.core;

import com.brinotor.http.util.FastJsonTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of one request. Every value is kept as text: anything that is not a String,
 * such as a list, is kept as its JSON text.
 */
public class RequestParams {
    private static final String CHARSET = "UTF-8";
    private final Map<String, String> paramMap = new HashMap<>();
    private final Map<String, File> fileParams = new HashMap<>();
    /** 0 is GET, 1 is POST; HttpTask sets it. */
    private int method;

    public static String getCharset() {
        return CHARSET;
    }

    public void put(String key, Object value) {
        paramMap.put(key, value instanceof String ? (String) value : FastJsonTools.toJson(value));
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public Map<String, File> getFileParams() {
        return fileParams;
    }

    /** A raw body; null for a form post, whose body is the encoded params. */
    public byte[] getBody() {
        return null;
    }

    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }
}
