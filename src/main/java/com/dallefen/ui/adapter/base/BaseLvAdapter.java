/*
 * Holds a ListView-style adapter's items in one list that is created in the constructor and only
 * ever changed in place. Every data change refreshes attached views through notifyDataSetChanged.
 * Subclasses still supply getCount, getView and the other adapter methods.
 */
package com.dallefen.ui.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseLvAdapter<T> extends android.widget.BaseAdapter {
    protected Context mContext;//上下文
    protected LayoutInflater mInflater; //布局Inflater
    protected List<T> mData;//数据源

    /**
     * 构造方法
     */
    public BaseLvAdapter(Context context) {
        mData = new ArrayList<>();
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * 更新数据
     *
     * @param list
     */
    public void setData(List<T> list) {
        // Replaces the contents, not the list reference. A null list just empties the adapter.
        mData.clear();
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    /**
     * 清空数据
     */
    public void clearData() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * 添加数据
     *
     * @param list
     */
    public void addData(List<T> list) {
        // A null list leaves the data untouched and sends no refresh.
        if (list != null) {
            mData.addAll(list);
            notifyDataSetChanged();
        }
    }
}
