package com.brinotor.download.exception;

/**
 * A download failure with its code: 0 HTTP status, 2 I/O or redirect, 4 file, 7 connect timeout,
 * 8 read timeout, 9 bad URL, 10 protocol, 11 bad or incomplete data.
 */
public class DownloadException extends Exception {
    private final int code;

    public DownloadException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
