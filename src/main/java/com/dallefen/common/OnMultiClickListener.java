/*
 * Passes a click on to onMultiClick only if at least 1000 ms of uptime have passed since the last
 * click it passed on. uptimeMillis is monotonic, so changes to the wall clock do not affect the
 * check.
 */
package com.dallefen.common;

import android.os.SystemClock;
import android.view.View;

/**
 * 防暴力点击
 */
public abstract class OnMultiClickListener implements View.OnClickListener {


    private static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    public abstract void onMultiClick(View v);


    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        if ((currentTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onMultiClick(v);
        }

    }

}
