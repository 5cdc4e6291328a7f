package com.dallefen.ui.widget.wheel;

/**
 * 滚轮ViewAdapter
 */
public interface WheelAdapter {
    /**
     * 获取数据源大小
     *
     * @return 数据源大小
     */
    public int getItemsCount();

    /**
     * 获取一个项
     *
     * @param index 项目索引
     */
    public String getItem(int index);

    /**
     * 获取文本的最大长度。
     * 如果任何一个项目都小于最大长度，它将用空格填充。
     * 如果适配器不需要噪音项目返回-1。
     *
     * @return 项目最大长度或-1
     */
    public int getMaximumLength();
}
