/*
 * Changes the activity window's status bar: sets a solid colour, makes it translucent, or switches
 * to dark icons.
 */
package com.dallefen.common.util;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色、透明及深色图标
 */
public class BarUtils {

    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set before
        // setStatusBarColor has any effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * 浅色状态栏上使用深色图标
     */
    public static void setDark(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // ORs the light-status-bar flag into the existing flags, so the other system UI settings
        // are kept.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
