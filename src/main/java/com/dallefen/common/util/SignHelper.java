/*
 * Builds the request sign value from a map of named RequestParams and hashes it with MD5.
 */
package com.dallefen.common.util;

import com.dallefen.RequestParam;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 请求签名：参与签名的参数按key排序，拼成 k=v&k=v，再加上 &key=密钥，取MD5（小写十六进制）
 */
public class SignHelper {
    private static final String KEY = "dallefen-sign-key";

    public static String getSign(Map<String, RequestParam> params) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the keys in natural String order, so the result does not
        // depend on the caller's map order.
        for (Map.Entry<String, RequestParam> e : new TreeMap<>(params).entrySet()) {
            RequestParam param = e.getValue();
            // 空值不会被发送，也不参与签名
            if (param != null && param.isSign() && param.getValue() != null) {
                sb.append(e.getKey()).append('=').append(param.getValue()).append('&');
            }
        }
        // With mobile=a signed and token=b unsigned, the hashed text is mobile=a&key= followed by
        // the key.
        sb.append("key=").append(KEY);
        return md5(sb.toString());
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // The positive BigInteger drops leading zero bytes, so %032x pads the result back to
            // 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
