/*
 * Response of Api.getUserInfo. Its UserInfo is the kind of object that App caches through
 * setUserInfo.
 */
package com.dallefen.model;

import com.dallefen.model.base.BaseResponse;

/**
 * 用户信息
 */
public class UserInfoResp extends BaseResponse {
    private UserInfo data;

    public UserInfo getData() {
        return data;
    }

    /**
     * Nickname, avatar and mobile can be changed in place, for example on the copy cached in App.
     * integral has only a getter and stays 0 when the JSON leaves it out.
     */
    public static class UserInfo {
        private String nickname;
        private String avatar;
        private String mobile;
        private int integral;

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public int getIntegral() {
            return integral;
        }
    }
}
