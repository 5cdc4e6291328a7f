package com.dallefen.ui.widget.wheel;

/**
 * 滚轮滚动监听器。 当用户开始或完成滚轮滚动时调用。
 */
public interface OnWheelScrollListener {
    /**
     * 开始滚动时调用
     *
     * @param wheel 滚轮视图
     */
    void onScrollingStarted(WheelView wheel);

    /**
     *完成滚动时调用
     *
     * @param wheel 滚轮视图
     */
    void onScrollingFinished(WheelView wheel);
}
