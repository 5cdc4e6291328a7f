package com.dallefen.ui.widget.wheel;

/**
 * 滚轮单击监听器。 它是在用户点击滚轮上的项目时调用的。
 */
public interface OnWheelClickedListener {
    /**
     * 被点击的项目时调用
     *
     * @param wheel wheel view
     * @param itemIndex index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
