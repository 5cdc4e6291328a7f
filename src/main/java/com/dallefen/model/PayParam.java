/*
 * Maps the payment-info response. data.response holds the WeChat Pay fields that PayUtil.wxPay
 * copies one by one into the SDK's PayReq, and all of them, including the timestamp, are strings.
 */
package com.dallefen.model;

import com.dallefen.model.base.BaseResponse;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 服务端签好的微信支付参数；response 为 null 表示订单已支付
 */
public class PayParam extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * An extra nesting level that matches the JSON shape, where the fields sit under data and then
     * response.
     */
    public static class Data {
        private Response response;

        public Response getResponse() {
            return response;
        }
    }

    public static class Response {
        private String appid;
        private String partnerid;
        private String prepayid;
        @JsonProperty("package")
        private String packageValue;
        private String noncestr;
        private String timestamp;
        private String sign;

        public String getAppid() {
            return appid;
        }

        public String getPartnerid() {
            return partnerid;
        }

        public String getPrepayid() {
            return prepayid;
        }

        public String getPackageValue() {
            return packageValue;
        }

        public String getNoncestr() {
            return noncestr;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getSign() {
            return sign;
        }
    }
}
