/*
 * Three public mutable fields with no accessors: a success flag, an integer code and a cause text.
 */
package com.dallefen.model;

/**
 * 微信支付结果事件
 */
public class WxPayResult {
    public boolean isSuccess;
    public int code;
    public String cause;
}
