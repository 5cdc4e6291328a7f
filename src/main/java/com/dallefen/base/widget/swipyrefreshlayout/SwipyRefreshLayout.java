/*
 * Turns a vertical drag past the end of its content into a refresh request. Touches flow through
 * onInterceptTouchEvent and onTouchEvent. ACTION_DOWN records downY, the first move beyond the
 * touch slop picks a pull direction through startPull, and ACTION_UP calls the listener if the
 * drag covered triggerDistance. The progress bar is itself a child, so the content view is found
 * by skipping it. While refreshing is true both touch handlers return false, until
 * setRefreshing(false) clears it.
 */
package com.dallefen.base.widget.swipyrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 可从顶部下拉、底部上拉刷新的布局，允许的方向由 SwipyRefreshLayoutDirection 决定。
 * 只包含一个内容视图；内容已滚到顶（或底）后再拉动超过触发距离，松手即开始刷新。
 */
public class SwipyRefreshLayout extends FrameLayout {
    /**
     * Pull distance needed to trigger a refresh, converted to pixels in the constructor; at
     * density 2.0 it is 128 px.
     */
    private static final int TRIGGER_DISTANCE_DP = 64;

    private final ProgressBar progress;
    /**
     * Minimum drag in pixels before a pull direction is chosen, so small taps and jitter still
     * reach the content.
     */
    private final int touchSlop;
    private final int triggerDistance;
    /**
     * Defaults to TOP; BOTH enables both ends, as allows shows.
     */
    private SwipyRefreshLayoutDirection direction = SwipyRefreshLayoutDirection.TOP;
    private OnRefreshListener listener;
    private boolean refreshing;
    /**
     * Y of the last ACTION_DOWN. Every drag distance is measured from this point, not from the
     * previous move.
     */
    private float downY;
    /** 当前拉动的方向，没有拉动时为null */
    private SwipyRefreshLayoutDirection pulling;

    public SwipyRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The cast truncates rather than rounds: at density 1.5, 64 dp gives 96 px.
        triggerDistance = (int) (TRIGGER_DISTANCE_DP * getResources().getDisplayMetrics().density);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
        // When the layout is inflated, its XML children are added after this, so the progress bar
        // comes first and getTarget skips it by identity.
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setDirection(SwipyRefreshLayoutDirection direction) {
        this.direction = direction;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * 只改变刷新状态，不回调监听器；进度条显示在当前允许拉动的一端
     */
    public void setRefreshing(boolean refreshing) {
        // Maps TOP and BOTH to the top end, so with BOTH the bar appears at the top even when a
        // bottom pull started the refresh.
        showProgress(refreshing, direction == SwipyRefreshLayoutDirection.BOTTOM
                ? SwipyRefreshLayoutDirection.BOTTOM : SwipyRefreshLayoutDirection.TOP);
    }

    private void showProgress(boolean show, SwipyRefreshLayoutDirection end) {
        // Changing the gravity in place and calling requestLayout moves the bar without re-adding
        // it; bringToFront keeps it drawn over the content.
        refreshing = show;
        ((LayoutParams) progress.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL
                | (end == SwipyRefreshLayoutDirection.BOTTOM ? Gravity.BOTTOM : Gravity.TOP);
        progress.setVisibility(show ? VISIBLE : GONE);
        progress.bringToFront();
        progress.requestLayout();
    }

    private boolean allows(SwipyRefreshLayoutDirection end) {
        return direction == end || direction == SwipyRefreshLayoutDirection.BOTH;
    }

    /** 内容视图或其可见子视图能否继续向该方向滚动（-1 向上，1 向下） */
    private static boolean canScroll(View view, int dir) {
        // Checks the view itself first, then recurses into visible children. A scrollable list
        // nested in a plain container therefore still blocks the pull for as long as it can
        // scroll.
        if (view.canScrollVertically(dir)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == VISIBLE && canScroll(child, dir)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * First child other than the progress bar. It is null when there is no content, and then
     * startPull never starts a pull.
     */
    private View getTarget() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != progress) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /** 根据拉动距离判断是否开始一次下拉或上拉 */
    private void startPull(float dy) {
        View target = getTarget();
        if (target == null) {
            return;
        }
        // dy is positive when the finger moves down. With a touch slop of 16 px, dy = 20 starts a
        // TOP pull only if TOP or BOTH is allowed and the content cannot scroll further up. dy =
        // -20 likewise starts a BOTTOM pull only at the content's bottom.
        if (dy > touchSlop && allows(SwipyRefreshLayoutDirection.TOP) && !canScroll(target, -1)) {
            pulling = SwipyRefreshLayoutDirection.TOP;
        } else if (dy < -touchSlop && allows(SwipyRefreshLayoutDirection.BOTTOM) && !canScroll(target, 1)) {
            pulling = SwipyRefreshLayoutDirection.BOTTOM;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, touches are left to the content, so a second refresh cannot start
        // until setRefreshing(false) is called.
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // A new gesture forgets any earlier direction.
                pulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling == null) {
                    startPull(ev.getY() - downY);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = null;
                break;
        }
        // Intercepts from the first move that sets pulling; after that the rest of the gesture is
        // delivered to onTouchEvent.
        return pulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        // Computed before the switch. On ACTION_DOWN it uses the old downY, but that case never
        // reads it.
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = null;
                // Returning true on DOWN keeps the rest of this gesture coming here when no child
                // consumes it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulling == null) {
                    startPull(dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                SwipyRefreshLayoutDirection pulled = pulling;
                pulling = null;
                // Flips the sign for a bottom pull so the distance is positive in both cases.
                // Against a 128 px trigger, a TOP pull with dy = 150 refreshes and one with dy =
                // 100 does not.
                float distance = pulled == SwipyRefreshLayoutDirection.TOP ? dy : -dy;
                if (pulled != null && distance >= triggerDistance) {
                    // The progress bar moves to the end that was pulled, and the listener is told
                    // which end that was.
                    showProgress(true, pulled);
                    if (listener != null) {
                        listener.onRefresh(pulled);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Cancel drops the pull without refreshing, whatever distance was covered.
                pulling = null;
                return true;
        }
        return false;
    }
}
