package com.dallefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dallefen.AppRun;
import com.dallefen.Gestures;
import com.dallefen.R;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;
import com.dallefen.ui.adapter.base.MoreGoodsAdapter;
import com.dallefen.ui.mine.OrderInfoActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreGoodsActivityTest {
    private MoreGoodsActivity activity;
    private RecyclerView list;
    private SwipyRefreshLayout refreshLayout;

    /** Opens type 1 (8 goods: 2 pages) as the Home tab's "more" does, and waits for page 1. */
    @Before
    public void open() {
        AppRun.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreGoodsActivity.class)
                .putExtra(MoreGoodsActivity.GOODS_TYPE, "1");
        activity = Robolectric.buildActivity(MoreGoodsActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.recyclerViewId);
        refreshLayout = activity.findViewById(R.id.refreshLayout);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void scrollToTheEndWithoutAFinger() {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.idleUntil(() -> !list.canScrollVertically(1));
    }

    @Test
    public void scrollingToTheEndAppendsPage2PullDownReloadsPage1AndAnItemOpens() {
        Gestures.drag(list, 400, 20);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        list.scrollToPosition(0);
        AppRun.idleUntil(() -> !list.canScrollVertically(-1));
        Gestures.drag(refreshLayout, 20, 400);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 6);

        list.getChildAt(1).performClick();
        HomeFragmentTest.assertOpens(activity, OrderInfoActivity.class, OrderInfoActivity.URL,
                "https://www.shop.example/goods/102.html");
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullUpAppendsTheNextPageAndAfterTheLastPageOnlyPullDownIsLeft() {
        scrollToTheEndWithoutAFinger();
        Gestures.drag(refreshLayout, 400, 20);
        assertTrue(refreshLayout.isRefreshing());
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 8);
        assertEquals("https://www.shop.example/goods/108.html",
                ((MoreGoodsAdapter) list.getAdapter()).getData(7).getUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scrollToTheEndWithoutAFinger();
        Gestures.drag(refreshLayout, 400, 20);
        assertFalse(refreshLayout.isRefreshing());
        assertEquals(8, list.getAdapter().getItemCount());
    }
}
