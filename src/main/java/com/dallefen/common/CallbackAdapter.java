/*
 * Adapts Retrofit's Callback to BusinessCallback. onResponse sorts the HTTP status and the body's
 * success flag into onSuccess, onFailure or onError. onFailure retries the call with growing
 * delays and, once the retries are used up, reports an error with text from handleException.
 * retryCount belongs to the adapter instance and is never reset, and every retry re-enqueues this
 * same adapter, so one adapter should serve one logical request.
 */
package com.dallefen.common;

import android.os.Handler;
import android.util.Log;

import com.dallefen.model.base.BaseResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.conn.ConnectTimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 请求回调
 */
public final class CallbackAdapter<T extends BaseResponse> implements Callback<T> {

    private int retryCount = 0;
    private static final String TAG = "RequestCallback";
    private static final int HANDLE_ERROR = 417;
    private static final int NOT_FOUND = 404;
    // 禁止访问
    private static final int FORBIDDEN = 403;
    // 401认证未通过
    private static final int UNAUTHORIZED = 401;
    // 请求超时错误
    private static final int REQUEST_TIMEOUT = 408;
    // 资源非permanently移动
    private static final int ACCESS_DENIED = 302;
    // 502用代理出错
    private static final int BAD_GATEWAY = 502;
    // 代理服务器超时
    private static final int GATEWAY_TIMEOUT = 504;
    // 服务器内部错误
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int SERVICE_UNAVAILABLE = 503;
    private static final int RETRY_COUNT = 3;
    /**
     * Base delay in milliseconds, doubled after each failed attempt.
     */
    private static final double RETRY_DELAY = 300;
    /**
     * May be null; every use is guarded, in which case outcomes are simply dropped.
     */
    final BusinessCallback businessCallback;

    public CallbackAdapter(BusinessCallback businessCallback) {
        this.businessCallback = businessCallback;
    }

    @Override
    public void onResponse(final Call<T> call, Response<T> response) {

        // A null response produces no callback at all.
        if (response!=null){
            int statusCode = response.code();
            if (statusCode >= 200 && statusCode < 300) {
                // 204 and 205 carry no content, so they are reported as failure code "-2" together
                // with the status.
                if (statusCode == 204 || statusCode == 205) {
                    if (businessCallback != null) {
                        businessCallback.onFailure("-2",
                                "服务器未能正确响应，状态码:"
                                        + statusCode);
                    }
                    return;
                }
                if (businessCallback != null) {
                    if (response.body() != null) {
                        T baseResponse = response.body();
                        // The body's own isSuccess flag decides the outcome; on false, the body's
                        // code and msg are passed on.
                        if (baseResponse.isSuccess()) {
                            businessCallback.onSuccess(baseResponse);
                        } else {
                            businessCallback.onFailure(baseResponse.getCode(), baseResponse.getMsg());
                        }
                    } else {
                        businessCallback.onError(new Exception("data is null"), "数据为null");
                    }
                }
            } else {
                // Every non-2xx status, for example 404 or 500, becomes failure "-2" with the
                // status in the message, and no retry is made.
                if (businessCallback != null) {
                    businessCallback.onFailure("-2", "服务器未能正确响应，状态码:" + statusCode);
                }
                return;
            }
        }
    }


    @Override
    public void onFailure(final Call<T> call, Throwable e) {
        retryCount++;
        if (retryCount < RETRY_COUNT) {
            // The first failure gives retryCount 1 and a delay of 300 ms, the second gives 2 and
            // 600 ms, and the third reaches 3 and reports the error. That makes two retries and
            // three attempts in total.
            int delay = (int) (RETRY_DELAY * Math.pow(2,Math.max(0,  retryCount - 1)));
            // new Handler() binds to the current thread's Looper, so this path must run on a
            // thread that has one.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // A call cancelled during the wait is not retried, and nothing is reported for
                    // it.
                    if (!call.isCanceled()) {
                        retry(call);
                    }
                }
            }, delay);
        } else {
            if (businessCallback != null) {
                businessCallback.onError(e, handleException(e));
            }
        }
    }

    /**
     * 异常处理
     *
     * @param e error
     * @return 异常提示
     */
    public static String handleException(Throwable e) {
        // Each exception is logged, then the first matching instanceof branch chooses a short
        // message.
        Log.e(TAG, "请求发生异常", e);
        String errorMsg = "";
        if (e instanceof JsonProcessingException) {
            errorMsg = "解析数据错误";
        } else if (e instanceof ConnectException) {
            errorMsg = "连接失败";
        } else if (e instanceof UnknownHostException) {
            errorMsg = "连接失败";
        } else if (e instanceof SSLHandshakeException) {
            errorMsg = "证书验证失败";
        } else if (e instanceof CertPathValidatorException) {
            errorMsg = "证书路径没找到";
        } else if (e instanceof ConnectTimeoutException) {
            errorMsg = "连接超时";
        } else if (e instanceof SocketTimeoutException) {
            errorMsg = "连接超时";
        } else if (e instanceof ClassCastException) {
            errorMsg = "类型转换出错";
        } else if (e instanceof NullPointerException) {
            errorMsg = "数据为空";
        } else {
            // The concatenation turns a null message into the text "null" instead of throwing.
            errorMsg = e.getMessage() + "";
        }
        return errorMsg;
    }


    private void retry(Call<T> call) {
        // A Retrofit Call can only run once, so a clone is enqueued. Passing this same adapter
        // keeps the retry count going.
        call.clone().enqueue(CallbackAdapter.this);
    }
}
