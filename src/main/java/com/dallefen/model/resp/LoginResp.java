/*
 * The token sits one level down at data.token; RegisterResp reuses this same shape for
 * registration.
 */
package com.dallefen.model.resp;

import com.dallefen.model.base.BaseResponse;

/**
 * 登录成功后返回的用户token
 */
public class LoginResp extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
