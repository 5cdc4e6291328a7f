/*
 * Passes a click on to onMultiClick only if at least 1500 ms of wall-clock time have passed since
 * the last click it passed on. Faster clicks are dropped, and each listener instance keeps its own
 * timestamp.
 */
package com.dallefen.base.widget;

import android.view.View;

/**
 * 防暴力点击
 */
public abstract class OnMultiClickListener implements View.OnClickListener {


    private static final int MIN_CLICK_DELAY_TIME = 1500;
    private long lastClickTime = 0;

    public abstract void onMultiClick(View v);


    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            onMultiClick(v);
        }
    }

}
