package com.brinotor.task.callback;

import com.brinotor.http.core.RequestParams;
import com.brinotor.http.exception.HttpException;
import com.brinotor.task.HttpTask;

import java.util.Map;

import org.apache.http.Header;

/**
 * The hooks of one HttpTask. The onAsync* hooks run on the task's worker thread; onPreExecute
 * runs on the caller's thread; onSuccess, onFailure, onCustomException and onOver run on the main
 * thread.
 */
public interface HttpCallback<T> {

    void cancel();

    void checkIfCancelled() throws HttpException;

    boolean isCancel();

    void onCustomData(Object data, boolean isCancelled);

    Object onAsyncCustomData(T data, boolean isCache);

    void onAsyncAllHeaders(Header[] headers);

    void onParams(RequestParams params);

    void onPreExecute();

    void onOver();

    void onAsyncPreOriginal(String result);

    void onAsyncPreSuccess(T data);

    void onAsyncFirstSuccess(String response);

    boolean onAsyncIsNetWork();

    T onAsyncPreRequest();

    void onCancelled();

    void onProgressUpdate(int count, int countTotal);

    void onSuccess(T data);

    void onSuccess(T data, boolean isRefresh);

    void onFailure(HttpException e);

    /** A failure that carries the server's own error code. */
    void onCustomException(String code, String message);

    void onFailureLog(HttpTask task, HttpException exception);

    Map<String, Object> onAsyncPreParams();

    Map<String, Object> onAsyncPrePostParams();

    /** The last chance to add params before the request goes out: system params and signature. */
    void onAsyncLastParams(RequestParams requestParams) throws HttpException;

    T onAsyncParsing(String result) throws HttpException;
}
