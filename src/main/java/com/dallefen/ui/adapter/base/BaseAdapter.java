/*
 * Holds the list that backs a RecyclerView and routes its create and bind callbacks to the
 * subclass's onCreate and onBind, giving onBind the item at the bound position. An optional
 * listener set through setOnItemClickListener is attached to each row during binding. setData and
 * addData change the list and then redraw all rows.
 */
package com.dallefen.ui.adapter.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView 适配器基类：数据源、条目点击，子类只需创建和绑定视图
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    protected LayoutInflater inflater;
    protected List<T> mData = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public BaseAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public abstract RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType);

    public abstract void onBind(RecyclerView.ViewHolder holder, int position, T t);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreate(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // 先设置条目点击，子类在 onBind 中可以覆盖
        if (onItemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than captured at bind
                    // time, so rows shifted by later inserts report their current index.
                    // RecyclerView gives NO_POSITION (-1) for a row that is being removed.
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            });
        }
        onBind(holder, position, mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public T getData(int position) {
        return mData.get(position);
    }

    /**
     * 接受原始类型的列表，首页传入的是 List&lt;GoodsWrap&gt;
     */
    @SuppressWarnings("unchecked")
    public void setData(List list) {
        // Replaces rather than appends. A null list empties the adapter and still triggers a
        // redraw, and the unchecked add does not verify element types.
        mData.clear();
        if (list != null) {
            mData.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> list) {
        // Unlike setData, a null list is ignored and no redraw is requested.
        if (list != null) {
            mData.addAll(list);
            notifyDataSetChanged();
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The return type is inferred from the assignment target, so a mismatched view type fails
         * with a ClassCastException at the call site.
         */
        protected <V extends View> V findView(int id) {
            return itemView.findViewById(id);
        }
    }
}
