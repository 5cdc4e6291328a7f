/*
 * Passes debug messages straight to android.util.Log.d.
 */
package com.dallefen.common.util;

import android.util.Log;

/**
 * 日志工具
 */
public class L {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
