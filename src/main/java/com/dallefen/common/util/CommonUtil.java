/*
 * Static helpers that convert dp to pixels, hide the soft keyboard, validate phone numbers and
 * http(s) links, and measure or delete files under the cache directory. The file helpers recurse
 * through directories.
 */
package com.dallefen.common.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.regex.Pattern;

/**
 * 常用工具：尺寸换算、输入法、格式校验及缓存文件
 */
public class CommonUtil {
    /**
     * Exactly 11 digits starting with 1: 12345678901 matches, while 1234567890 (10 digits) and
     * 22345678901 do not.
     */
    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern HTTP_URL = Pattern.compile("^https?://.+", Pattern.CASE_INSENSITIVE);

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 px,
        // which becomes 5 rather than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void hideInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 11位、以1开头的手机号
     */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE.matcher(phone).matches();
    }

    public static boolean isHttpUrl(String url) {
        return url != null && HTTP_URL.matcher(url).matches();
    }

    /**
     * 清空应用内部缓存目录
     */
    public static void trimCache(Context context) {
        // Deletes what the cache directory contains but keeps the directory itself; listFiles
        // returns null if the directory cannot be read.
        File[] files = context.getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDir(file);
            }
        }
    }

    /**
     * 删除文件或整个目录，null 视为已删除
     */
    public static boolean deleteDir(File dir) {
        if (dir == null) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are deleted first because File.delete fails on a non-empty directory.
                // Their results are ignored, so the return value reports only the top entry.
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /**
     * 文件或目录的总字节数，null 为0
     */
    public static long getFolderSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, so a file counts its own length and a directory
        // counts the sum of its entries.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }
}
