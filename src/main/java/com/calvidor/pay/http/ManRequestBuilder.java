/*
 * Creates brinotor HttpTasks, adds the shared headers and starts them. Each call picks GET (method
 * 0) or POST (method 1, with a post type set on the task) and resolves the URL through
 * resolveParam. It then adds headers read from ManSigner's static fields plus a new request id,
 * and starts the task with execute, executeNew or executeConsume according to RequestMode. The
 * sole public method, request, goes through sendPostTypeTwoDefault, sendPostTypeTwo, dispatchPost
 * and runWithHeaders, so it always sends a type 2 POST in default mode.
 */
package com.calvidor.pay.http;

import com.brinotor.http.core.RequestParams;
import com.brinotor.task.HttpTask;
import com.brinotor.task.callback.HttpCallback;
import com.calvidor.pay.util.StringUtils;

import java.util.UUID;

public class ManRequestBuilder {

    private enum ApiType {
        DEFAULT, MANGA, MANGA_V2, NO_V1, CLUB, SUB_ACCOUNT, PAY, NONE
    }

    private enum RequestMode {
        DEFAULT, NEW_EXECUTE, XF_CONSUME
    }

    // 只有 NONE 类型直接使用传入的地址，其余类型返回空串
    private static String resolveParam(ApiType apiType, String path, RequestParams params) {
        switch (apiType) {
            case NONE:
                return path;
            default:
                return "";
        }
    }

    private static HttpTask createPostTask(ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        // The HttpTask argument 1 marks POST; onAsyncLastParams treats any method other than 0 as
        // POST when signing.
        return new HttpTask(resolveParam(apiType, api, params), 1, params, listener);
    }


    private static HttpTask createGetTask(ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        // Method 0 is the value onAsyncLastParams checks to choose GET signing.
        return new HttpTask(resolveParam(apiType, api, params), 0, params, listener);
    }

    private static void addHeaders(HttpTask task) {
        // Header values are read from ManSigner's static fields each time, so changes to them
        // affect only later requests.
        task.addHeader(ManSigner.HEADER_MKCI, ManSigner.mkci);
        task.addHeader(ManSigner.HEADER_YQ_KEY, ManSigner.yqKey);
        task.addHeader(ManSigner.HEADER_AUTHORIZATION, ManSigner.authToken);
        task.addHeader(ManSigner.HEADER_IS_ANONYMOUS, ManSigner.anonymousFlag);
        // A new random UUID per task gives each request its own id.
        task.addHeader(ManSigner.HEADER_REQUEST_ID, StringUtils.toStr(UUID.randomUUID()));
    }

    private static HttpTask runWithHeaders(HttpTask task) {
        // Headers go on the task before execute, since the task is started straight after.
        addHeaders(task);
        task.execute();
        return task;
    }

    private static HttpTask runNewExecute(HttpTask task) {
        addHeaders(task);
        task.executeNew();
        return task;
    }

    private static HttpTask runXfConsume(HttpTask task) {
        addHeaders(task);
        task.executeConsume();
        return task;
    }

    private static HttpTask dispatchGet(RequestMode mode, ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        HttpTask task = createGetTask(apiType, api, params, listener);
        // Only NEW_EXECUTE and XF_CONSUME change the start method; DEFAULT or null falls through
        // to execute.
        if (mode == RequestMode.NEW_EXECUTE) {
            return runNewExecute(task);
        }
        if (mode == RequestMode.XF_CONSUME) {
            return runXfConsume(task);
        }
        return runWithHeaders(task);
    }

    private static HttpTask dispatchPost(int type, RequestMode mode, ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        HttpTask task = createPostTask(apiType, api, params, listener);
        // The post type is set before the task starts; request always passes 2 and sendPostTypeOne
        // passes 1.
        task.setType(type);
        if (mode == RequestMode.NEW_EXECUTE) {
            return runNewExecute(task);
        }
        if (mode == RequestMode.XF_CONSUME) {
            return runXfConsume(task);
        }
        return runWithHeaders(task);
    }

    private static HttpTask sendPostTypeOne(ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        return dispatchPost(1, RequestMode.DEFAULT, apiType, api, params, listener);
    }

    private static HttpTask sendPostTypeTwo(RequestMode mode, ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        return dispatchPost(2, mode, apiType, api, params, listener);
    }

    private static HttpTask sendPostTypeTwoDefault(ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        return sendPostTypeTwo(RequestMode.DEFAULT, apiType, api, params, listener);
    }

    private static HttpTask sendNewExecute(ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        return dispatchGet(RequestMode.NEW_EXECUTE, apiType, api, params, listener);
    }

    private static HttpTask sendXfConsume(ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        return dispatchGet(RequestMode.XF_CONSUME, apiType, api, params, listener);
    }

    private static HttpTask sendDefault(ApiType apiType, String api, RequestParams params, HttpCallback<?> listener) {
        return dispatchGet(RequestMode.DEFAULT, apiType, api, params, listener);
    }

    public static HttpTask request(String api, RequestParams params, HttpCallback listener) {
        // ApiType.NONE makes api the task URL as given.
        return sendPostTypeTwoDefault(ApiType.NONE, api, params, listener);
    }

}
