package com.dallefen.ui.widget.wheel.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮视图适配器接口
 */
public interface WheelViewAdapter {
    /**
     * 返回项目视图
     *
     * @param index   项目索引
     * @param cachedView  缓存视图、重复使用或null
     * @param parent      滚轮。
     * @return 表示项目的视图
     */
    public View getItem(int index, View cachedView, ViewGroup parent);

    /**
     * 返回可用项目数
     *
     * @return 项目数
     */
    public int getItemsCount();

    /**
     * 返回空项视图。
     * getItem 时将调用此方法
     *
     * @param cachedView 缓存视图、重复使用或null
     * @param parent 返回视图的父项
     * @return 作为空项目的视图
     */
    public View getEmptyItem(View cachedView, ViewGroup parent);

    /**
     * 注册 DataSetObserver
     * 此方法用于通知指示数据集已更改的观察者
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * 取消注册 DataSetObserver
     */
    public void unregisterDataSetObserver(DataSetObserver observer);

}
