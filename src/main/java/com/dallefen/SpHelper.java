/*
 * Wraps one private SharedPreferences file that holds the saved user name, password and token as
 * strings. Saves use apply, so the disk write happens in the background while a read straight
 * afterwards already sees the new value. Every getter returns an empty string when nothing is
 * stored, the same value App.setUserToken treats as logged out.
 */
package com.dallefen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的帐号、密码及token
 */
public class SpHelper {
    private static final String NAME = "dallefen";
    private static final String USER_NAME = "user_name";
    private static final String PASSWORD = "password";
    private static final String TOKEN = "token";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveUserName(Context context, String userName) {
        sp(context).edit().putString(USER_NAME, userName).apply();
    }

    public static String getUserName(Context context) {
        return sp(context).getString(USER_NAME, "");
    }

    public static void savePassword(Context context, String password) {
        sp(context).edit().putString(PASSWORD, password).apply();
    }

    public static String getPassword(Context context) {
        return sp(context).getString(PASSWORD, "");
    }

    /**
     * Under SharedPreferences rules a null token removes the key, so getToken then falls back to
     * the empty string.
     */
    public static void saveToken(Context context, String token) {
        sp(context).edit().putString(TOKEN, token).apply();
    }

    public static String getToken(Context context) {
        return sp(context).getString(TOKEN, "");
    }
}
