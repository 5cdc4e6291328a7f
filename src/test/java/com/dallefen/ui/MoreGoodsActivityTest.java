/*
 * Tests paging in MoreGoodsActivity for goods type 1, which the server answers with 8 goods in two
 * pages of 6 and 2. Each test starts with page 1 loaded. It then loads page 2 by scrolling or by
 * pulling up at the end, reloads page 1 by pulling down, and checks that nothing further loads
 * after the last page. whileTheServerFails removes one route from the server's route map for the
 * length of a block. This lets the tests check that a failed reload, and a recreation, keep the
 * list and its page number in step.
 */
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
import com.dallefen.server.ShopServer;
import com.dallefen.ui.mine.OrderInfoActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MoreGoodsActivityTest {
    private ActivityController<MoreGoodsActivity> controller;
    private MoreGoodsActivity activity;
    private RecyclerView list;
    private SwipyRefreshLayout refreshLayout;

    /** Opens type 1 (8 goods: 2 pages) as the Home tab's "more" does, and waits for page 1. */
    @Before
    public void open() {
        AppRun.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreGoodsActivity.class)
                .putExtra(MoreGoodsActivity.GOODS_TYPE, "1");
        controller = Robolectric.buildActivity(MoreGoodsActivity.class, intent).setup();
        showPage1();
    }

    private void showPage1() {
        activity = controller.get();
        list = activity.findViewById(R.id.recyclerViewId);
        refreshLayout = activity.findViewById(R.id.refreshLayout);
        // Page 1 holds 6 goods. The child count ensures rows are laid out, and the extra second of
        // looper time lets delayed work after the load run before a test drags.
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs while the stand-in server answers this route ("GET /api/...") with 404. */
    @SuppressWarnings("unchecked")
    private static void whileTheServerFails(String route, Runnable run) throws ReflectiveOperationException {
        // routes is private in ShopServer, so it is read by reflection from the instance that
        // AppRun.server() returns.
        Field field = ShopServer.class.getDeclaredField("routes");
        field.setAccessible(true);
        Map<String, Object> routes = (Map<String, Object>) field.get(AppRun.server());
        // The removed answer is put back in finally, so later steps see the route again even if
        // the block throws.
        Object answer = routes.remove(route);
        try {
            run.run();
        } finally {
            routes.put(route, answer);
        }
    }

    private void scrollToTheEndWithoutAFinger() {
        // scrollToPosition moves without a touch, so any load that follows comes from the pull-up
        // drag and not from the scroll.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppRun.idleUntil(() -> !list.canScrollVertically(1));
    }

    @Test
    public void scrollingToTheEndAppendsPage2PullDownReloadsPage1AndAnItemOpens() {
        // A finger drag on the list that reaches the end is enough to append page 2, taking the
        // count from 6 to 8.
        Gestures.drag(list, 400, 20);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        list.scrollToPosition(0);
        AppRun.idleUntil(() -> !list.canScrollVertically(-1));
        Gestures.drag(refreshLayout, 20, 400);
        // The pull-down replaces the 8 rows with page 1 again.
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 6);

        // Child 1 is the second goods of page 1, which opens goods 102.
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
        // At the end of page 1, a pull-up starts the refresh indicator and appends page 2, whose
        // last goods, at index 7, is goods 108.
        assertTrue(refreshLayout.isRefreshing());
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 8);
        assertEquals("https://www.shop.example/goods/108.html",
                ((MoreGoodsAdapter) list.getAdapter()).getData(7).getUrl());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scrollToTheEndWithoutAFinger();
        Gestures.drag(refreshLayout, 400, 20);
        // After page 2, a pull-up neither refreshes nor adds rows.
        assertFalse(refreshLayout.isRefreshing());
        assertEquals(8, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedPullDownOrARecreationKeepsTheListAndItsPageInStep() throws Exception {
        scrollToTheEndWithoutAFinger();
        Gestures.drag(refreshLayout, 400, 20);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        list.scrollToPosition(0);
        AppRun.idleUntil(() -> !list.canScrollVertically(-1));
        // With the list route failing, the pull-down must leave all 8 rows in place. The page
        // count must still treat page 2 as loaded, which the pull-up below shows by loading
        // nothing.
        whileTheServerFails("GET /api/goods/list", () -> {
            Gestures.drag(refreshLayout, 20, 400);
            AppRun.idleUntil(() -> !refreshLayout.isRefreshing());
        });
        assertEquals(8, list.getAdapter().getItemCount());
        scrollToTheEndWithoutAFinger();
        Gestures.drag(refreshLayout, 400, 20);
        assertFalse(refreshLayout.isRefreshing());

        // After recreate, the new instance must load page 1 from scratch, starting with goods 101.
        controller.recreate();
        showPage1();
        assertEquals("https://www.shop.example/goods/101.html",
                ((MoreGoodsAdapter) list.getAdapter()).getData(0).getUrl());
    }
}
