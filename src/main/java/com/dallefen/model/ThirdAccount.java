/*
 * Mutable holder for a third-party account's type, uid, nickname, avatar and gender. It is
 * Serializable, so it can be put into an Intent or Bundle as a whole. Its type, uid, nickname and
 * avatar match the extra fields that Api.login and Api.register send.
 */
package com.dallefen.model;

import java.io.Serializable;

/**
 * 第三方（微信、QQ）帐号信息
 */
public class ThirdAccount implements Serializable {
    private String type;
    private String uid;
    private String nickname;
    private String avatar;
    private String gender;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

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

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
