/*
 * Defines the outcome of a request: success with the body, a business failure with code and
 * message, or an error with a throwable.
 */
package com.dallefen.common;

import com.dallefen.model.base.BaseResponse;

/**
 * 请求任务回调
 */
public interface BusinessCallback<T extends BaseResponse> {
    void onError(Throwable t,String errorMsg);
    void onSuccess(T data);
    void onFailure(String code,String customMsg);

}
