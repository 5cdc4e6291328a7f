package com.dallefen.ui.widget.wheel;

/**
 * 滚轮监听
 */
public interface OnWheelChangedListener {
    /**
     * 切换事件后调用。新的项目。
     *
     * @param wheel wheel 在哪里更换项目
     * @param oldValue 旧值
     * @param newValue 新值
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
