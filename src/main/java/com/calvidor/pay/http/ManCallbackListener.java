/*
 * Base callback for the brinotor HTTP task library: it keeps a cancel flag, stores the request
 * parameters, adds the shared signed parameters before sending, and unwraps the server envelope
 * into the subclass's type argument. Most hooks are empty, so subclasses override only what they
 * need. Parameters are signed by ManSigner last, in onAsyncLastParams. The raw reply goes to
 * onAsyncParsing, which reads a ManResult and turns any error part into an HttpException.
 * Otherwise it passes the inner response string to onAsyncPreOriginal and parses it into T.
 */
package com.calvidor.pay.http;

import com.brinotor.http.core.RequestParams;
import com.brinotor.http.exception.HttpException;
import com.brinotor.http.util.FastJsonTools;
import com.brinotor.task.HttpTask;
import com.brinotor.task.callback.HttpCallback;
import com.calvidor.pay.util.StringUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public abstract class ManCallbackListener<T> implements HttpCallback<T> {

    public static final String CODE_APP = "AppCodeException";//程序内部异常
    public static final String CODE_ERR = "00001";
    public static final String CODE_NO_NETWORK = "00002";//手机网络异常
    public static final String CODE_NO_DEVICE = "00003";//手机设备异常

    public static final String CODE_SERVER = "ServerCodeException";//服务器code异常
    private static final int STATUS_SUCCESS = 1;
    private static final int STATUS_FAILURE = 0;
    public static final String SUB_CODE_SERVER_INVALIDKEY = "user.createAnonyUser.invalidKey";
    public static final int ACCESSTOKEN_40009 = 40009;
    public static final int ACCESSTOKEN_40010 = 40010;
    public static final int ACCESSTOKEN_40011 = 40011;
    public static final int ACCESSTOKEN_40012 = 40012;


    /**
     * Fallback message, used when the body is null or unparsable, or when an error response has a
     * blank message.
     */
    private static final String STR_SERVERERR = "&gt;_&lt; 服务器返回资源有误,正在加紧修复中&#8230;";
    private boolean isNetwork = true;
    private boolean isCancelled = false;
    private boolean isLog = false;
    protected RequestParams params;
    private String resultCache = null;


    @Override
    public void cancel() {
        // Only sets the flag; checkIfCancelled turns it into an exception on its next call, and
        // isCancel reports it.
        isCancelled = true;
    }

    @Override
    public void checkIfCancelled() throws HttpException {
        if (isCancelled) {
            throw new HttpException(HttpException.HttpExceptionType.TYPE_5, "request has been cancelled");
        }
    }

    @Override
    public boolean isCancel() {
        return isCancelled;
    }



    @Override
    public void onCustomData(Object data, boolean isCancelled) {
    }

    @Override
    public Object onAsyncCustomData(T data, boolean isCache) {
        return null;
    }

    @Override
    public void onAsyncAllHeaders(Header[] headerData) {
    }

    @Override
    public void onParams(RequestParams params) {
        // Kept so subclasses can read the outgoing parameters through getParams; null until this
        // hook has run.
        this.params = params;
    }

    public RequestParams getParams()
    {
        return params;
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onOver() {
    }

    @Override
    public void onAsyncPreOriginal(String result) {

    }

    @Override
    public void onAsyncPreSuccess(T data) {

    }

    @Override
    public void onAsyncFirstSuccess(String response) {
    }

    @Override
    public boolean onAsyncIsNetWork() {
        return isNetwork;
    }

    @Override
    public T onAsyncPreRequest() {
        return null;
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onProgressUpdate(int count, int countTotal) {
    }

    @Override
    public void onSuccess(T data) {

    }

    @Override
    public void onSuccess(T data, boolean isRefresh) {
    }

    @Override
    public void onFailureLog(HttpTask task, HttpException exception) {
    }

    @Override
    public Map<String, Object> onAsyncPreParams() {
        return new HashMap<>();
    }

    @Override
    public Map<String, Object> onAsyncPrePostParams() {
        return new HashMap<>();
    }

    @Override
    public void onAsyncLastParams(RequestParams requestParams) throws HttpException {
        // Every fixed parameter must be put before the signature is computed, because signGet and
        // signPost hash the whole map; the access token is sent as an empty string.
        requestParams.put(ManSigner.KEY_SIGN_METHOD, ManSigner.VALUE_MD5);
        requestParams.put(ManSigner.KEY_FORMAT, ManSigner.VALUE_JSON);
        requestParams.put(ManSigner.KEY_TIMESTAMP, ManSigner.timestamp);
        requestParams.put(ManSigner.KEY_APP_KEY, ManSigner.VALUE_APP_KEY);
        requestParams.put(ManSigner.KEY_ACCESS_TOKEN, "");
        requestParams.put(ManSigner.KEY_APP_UID, ManSigner.appUid);
        requestParams.put(ManSigner.KEY_UID, ManSigner.uid);
        requestParams.put(ManSigner.KEY_USER_TOKEN, ManSigner.userToken);
        // Method 0 is GET, matching the 0 that ManRequestBuilder passes for GET tasks; GET signs
        // only the parameter map.
        if (requestParams.getMethod() == 0) {//get签名
            requestParams.put(ManSigner.KEY_SIGN, ManSigner.signGet(requestParams.getParamMap()));
        } else {//post签名
            // With no file parts the raw body is part of the POST signature; with files an empty
            // body is signed instead.
            if (requestParams.getFileParams().size() == 0) {
                requestParams.put(ManSigner.KEY_SIGN, ManSigner.signPost(requestParams.getBody(), requestParams.getParamMap()));
            } else {
                requestParams.put(ManSigner.KEY_SIGN, ManSigner.signPost(null, requestParams.getParamMap()));
            }
        }
    }

    @Override
    public T onAsyncParsing(String result) throws HttpException {
        if (isLog) {
            return null;
        } else {
            if (result == null) {
                throw new HttpException(HttpException.HttpExceptionType.TYPE_7, CODE_SERVER, STR_SERVERERR);
            }
            ManResult manResult = FastJsonTools.parseObject(result, ManResult.class);
            if (manResult == null) {
                throw new HttpException(HttpException.HttpExceptionType.TYPE_7, CODE_SERVER, STR_SERVERERR);
            }
            if (manResult.getErrorResponse() != null) {
                // The int error code becomes the exception code as a string, with CODE_SERVER as
                // the default. A matching subCode overrides it: code 500 with subCode
                // user.createAnonyUser.invalidKey yields exception code SUB_CODE_SERVER_INVALIDKEY
                // instead of "500".
                String code = StringUtils.toStringOrDefault(manResult.getErrorResponse().getCode(), CODE_SERVER);
                if (StringUtils.equalsSafe(SUB_CODE_SERVER_INVALIDKEY, manResult.getErrorResponse().getSubCode())) {
                    code = SUB_CODE_SERVER_INVALIDKEY;
                }

                // An error response always ends in an exception; a blank server message is
                // replaced by STR_SERVERERR.
                if (!StringUtils.isBlankObject(manResult.getErrorResponse().getMessage())) {
                    throw new HttpException(HttpException.HttpExceptionType.TYPE_7, code, manResult.getErrorResponse().getMessage());
                } else {
                    throw new HttpException(HttpException.HttpExceptionType.TYPE_7, code, STR_SERVERERR);
                }
            }
            //服务器返回不为错误
            if (!StringUtils.isBlankObject(manResult.getResponse())) {
                // Subclasses see the inner response string before it is converted to T.
                onAsyncPreOriginal(manResult.getResponse());
                try {
                    // T is read from the concrete class's generic superclass, so it must extend
                    // ManCallbackListener with a real type argument, as in new
                    // ManCallbackListener<NotifyPayBean>() {...}. Any RuntimeException from the
                    // cast or the parse becomes an HttpException with CODE_APP.
                    Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
                    return FastJsonTools.parseObjectType(manResult.getResponse(), type);
                } catch (RuntimeException e) {
                    throw new HttpException(HttpException.HttpExceptionType.TYPE_7, CODE_APP, "在CallBackListener 要添加泛型");
                }
            }
            // A blank response with no error part yields null, not an exception.
            return null;
        }
    }
}
