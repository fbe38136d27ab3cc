package com.brinotor.download.core.config;

import android.content.Context;

/**
 * The Context a download writes through, and its connect and read timeouts in milliseconds.
 */
public class DownloadContext {
    private final Context context;
    private final int connectTimeout;
    private final int readTimeout;

    public DownloadContext(Context context, int connectTimeout, int readTimeout) {
        this.context = context;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public Context getContext() {
        return context;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
