/*
 * Carries only the result status string of a payment result, with a getter and no setter.
 */
package com.dallefen.model;

/**
 * 支付宝支付结果
 */
public class AliPayResult {
    private String resultStatus;

    public String getResultStatus() {
        return resultStatus;
    }
}
