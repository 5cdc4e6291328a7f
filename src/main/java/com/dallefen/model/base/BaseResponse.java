/*
 * Superclass of the response models. isSuccess compares code as a string with "200" as the
 * receiver, so a missing code or one such as "0" counts as failure.
 */
package com.dallefen.model.base;

/**
 * 接口返回的公共部分：code 为 "200" 表示成功，msg 为提示信息
 */
public class BaseResponse {
    private String code;
    private String msg;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isSuccess() {
        return "200".equals(code);
    }
}
