package com.dallefen.common.util;

/**
 * 密码工具
 */
public class PasswordUtil {
    /**
     * 两次输入的密码是否一致
     */
    public static boolean passwordIsMatch(String password, String passwordVerify) {
        // A null first password never matches, not even a null confirmation.
        return password != null && password.equals(passwordVerify);
    }
}
