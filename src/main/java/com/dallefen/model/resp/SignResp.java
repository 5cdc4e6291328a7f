/*
 * Extends BaseResponse with a nested Data object whose single int field, integral, is read through
 * getData().getIntegral().
 */
package com.dallefen.model.resp;

import com.dallefen.model.base.BaseResponse;

/**
 * 签到结果：本次获得的积分
 */
public class SignResp extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private int integral;

        public int getIntegral() {
            return integral;
        }
    }
}
