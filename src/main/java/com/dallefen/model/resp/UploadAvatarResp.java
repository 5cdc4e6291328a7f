/*
 * Extends BaseResponse with a nested Data object whose single String field, avatar, is read
 * through getData().getAvatar(); RetrofitUtilTest downloads that value as a URL.
 */
package com.dallefen.model.resp;

import com.dallefen.model.base.BaseResponse;

/**
 * 上传头像后的头像地址
 */
public class UploadAvatarResp extends BaseResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String avatar;

        public String getAvatar() {
            return avatar;
        }
    }
}
