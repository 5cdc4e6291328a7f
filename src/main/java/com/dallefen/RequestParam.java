/*
 * Pairs a request value with a flag that says whether SignHelper.getSign includes it in the
 * signature.
 */
package com.dallefen;

/**
 * 请求参数及是否参与签名
 */
public class RequestParam {
    private boolean sign;
    private String value;

    public RequestParam(boolean sign, String value) {
        this.sign = sign;
        this.value = value;
    }

    public boolean isSign() {
        return sign;
    }

    public String getValue() {
        return value;
    }
}
