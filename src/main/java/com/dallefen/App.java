/*
 * Keeps the process-wide Application instance, the login token and a cached user profile. The
 * token is loaded from SpHelper in onCreate and written back through setUserToken. The profile
 * lives only in memory.
 */
package com.dallefen;

import android.app.Application;

import com.dallefen.model.UserInfoResp;

/**
 * 应用：保存登录token（持久化）及缓存的用户信息
 */
public class App extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the Application has been created.
     */
    private static App instance;

    private String userToken;
    private UserInfoResp.UserInfo userInfo;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        userToken = SpHelper.getToken(this);
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * 退出登录时传入空串，同时清除缓存的用户信息
     */
    public void setUserToken(String userToken) {
        this.userToken = userToken;
        SpHelper.saveToken(this, userToken);
        if (userToken == null || userToken.isEmpty()) {
            userInfo = null;
        }
    }

    public UserInfoResp.UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoResp.UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
