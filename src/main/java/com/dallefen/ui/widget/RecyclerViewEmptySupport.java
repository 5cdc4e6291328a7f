/*
 * A FrameLayout that holds a RecyclerView created in code, plus an optional empty view stacked
 * over it that is shown only when the adapter has zero items. setEmptyView adds the view as a
 * second full-size child and hands it to MyRecyclerView. MyRecyclerView registers its observer on
 * each adapter passed to setAdapter and toggles the empty view from there. Only the observer's
 * onChanged is overridden, so visibility follows notifyDataSetChanged, and item-range
 * notifications leave it as it was.
 */
package com.dallefen.ui.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.dallefen.R;

public class RecyclerViewEmptySupport extends FrameLayout {

    public static final String TAG = "RV";
    private static final boolean DEBUG = true;

    protected MyRecyclerView recyclerView;

    public RecyclerViewEmptySupport(@NonNull Context context) {
        super(context);
        init();
    }

    public RecyclerViewEmptySupport(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerViewEmptySupport(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        recyclerView = new MyRecyclerView(getContext());
        // A fixed id lets the RecyclerView save and restore its state like an XML-declared view.
        recyclerView.setId(R.id.recyclerViewId);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.FILL;
        addView(recyclerView, lp);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public View getEmptyView() {
        return recyclerView.getEmptyView();
    }

    public void setEmptyView(View emptyView) {

        // Added after the RecyclerView, so it draws on top, and it starts INVISIBLE. If an adapter
        // was set before this call, the view stays invisible until the next onChanged.
        if (emptyView != null) {
            addView(emptyView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            emptyView.setVisibility(INVISIBLE);
        }

        recyclerView.setEmptyView(emptyView);
    }


    public static class MyRecyclerView extends RecyclerView {

        private View emptyView;

        /**
         * For example, an adapter with 0 items shows the empty view, while one with 5 items hides
         * it as GONE.
         */
        private AdapterDataObserver emptyObserver = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                Adapter<?> adapter = getAdapter();
                if (adapter != null && emptyView != null) {
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(VISIBLE);
                        Log.d(TAG, "" + emptyView.getVisibility());
                    } else {
                        emptyView.setVisibility(GONE);
                        Log.d(TAG, "" + emptyView.getVisibility());
                    }
                }
            }
        };

        public MyRecyclerView(Context context) {
            super(context);
        }

        public MyRecyclerView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
        }

        public MyRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public void setAdapter(Adapter adapter) {
            // The observer leaves the old adapter first, so an adapter set again is not
            // registered twice.
            if (getAdapter() != null) {
                getAdapter().unregisterAdapterDataObserver(emptyObserver);
            }
            super.setAdapter(adapter);

            if (adapter != null) {
                adapter.registerAdapterDataObserver(emptyObserver);
            }

            // Runs once immediately so visibility matches the new adapter. With a null adapter or
            // no empty view, nothing changes.
            emptyObserver.onChanged();
        }

        private void setEmptyView(View emptyView) {
            this.emptyView = emptyView;
        }

        public View getEmptyView() {
            return this.emptyView;
        }
    }
}
