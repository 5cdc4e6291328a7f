/*
 * Drives the goods search screen through its keyboard search, its pull gestures and its cancel
 * button, and checks the toasts, the empty view and the adapter's item count. Each test builds a
 * fresh activity in open(). search() types a keyword, fires the IME search action and drains the
 * main looper, so the screen's reaction is in place before the asserts. Counts such as 5, 2, 6 and
 * 7 are what the server behind AppRun returns for the given keywords and pages.
 */
package com.dallefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.dallefen.AppRun;
import com.dallefen.Gestures;
import com.dallefen.R;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;
import com.dallefen.ui.adapter.base.MoreGoodsAdapter;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.ui.widget.RecyclerViewEmptySupport;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchGoodsActivityTest {
    private SearchGoodsActivity activity;
    private RecyclerView list;
    private SwipyRefreshLayout refreshLayout;

    @Before
    public void open() {
        AppRun.server();
        activity = Robolectric.buildActivity(SearchGoodsActivity.class).setup().get();
        list = activity.findViewById(R.id.recyclerViewId);
        refreshLayout = activity.findViewById(R.id.refreshLayout);
    }

    /**
     * Firing onEditorAction with IME_ACTION_SEARCH goes through the same listener as the
     * keyboard's search key, and idling the main looper afterwards runs whatever that listener
     * posted.
     */
    private void search(String keyword) {
        EditText edit = activity.findViewById(R.id.edtSearch);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchesFromTheKeyboardShowsHitsOrTheEmptyViewAndOpensAHit() {
        View empty = ((RecyclerViewEmptySupport) activity.findViewById(R.id.rv)).getEmptyView();
        // A blank keyword is refused with a toast as soon as the main looper has been idled.
        search("  ");
        assertEquals("请输入商品名", ShadowToast.getTextOfLatestToast());
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        list.setAdapter(adapter);
        search("没有这种商品");
        AppRun.idleUntil(() -> "没有搜索到结果".equals(ShadowToast.getTextOfLatestToast()) && empty.isShown());

        search("0");
        // Waiting for child views as well as the count makes sure rows have been laid out, so
        // getChildAt(0) below is not null.
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0);
        assertFalse(empty.isShown());
        list.getChildAt(0).performClick();
        HomeFragmentTest.assertOpens(activity, OrderInfoActivity.class, OrderInfoActivity.URL,
                "https://www.shop.example/goods/103.html");

        ((MoreGoodsAdapter) list.getAdapter()).setData(null);
        // Gestures.drag from y 20 to 400 is a downward pull, while a drag from 400 to 20 further
        // down is a pull-up.
        Gestures.drag(refreshLayout, 20, 400);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 5);
        activity.findViewById(R.id.tvCancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPullBeforeAnySearchIsRefusedAndASinglePageOfHitsAllowsNoPullUp() {
        Gestures.drag(refreshLayout, 20, 400);
        AppRun.idleUntil(() -> "请输入关键字".equals(ShadowToast.getTextOfLatestToast()));
        // Half a second lets the refresh indicator settle, so isRefreshing reflects the refusal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(refreshLayout.isRefreshing());

        search("酱");
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() > 0);
        // One second of idling lets the list settle before it is scrolled to its last row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.scrollToPosition(1);
        // The pull-up is only tried once the list cannot scroll further down; with two hits on a
        // single page it must not start a refresh.
        AppRun.idleUntil(() -> !list.canScrollVertically(1));
        Gestures.drag(refreshLayout, 400, 20);
        assertFalse(refreshLayout.isRefreshing());
    }

    @Test
    public void aPullUpAppendsTheNextPageOfHitsAndANewSearchStartsFromPageOne() {
        search("g");
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.scrollToPosition(5);
        AppRun.idleUntil(() -> !list.canScrollVertically(1));
        Gestures.drag(refreshLayout, 400, 20);
        // Six hits on page one plus one on page two give seven after the pull-up.
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 7);

        search("锅");
        // A new keyword replaces the rows instead of appending to them, which leaves two.
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 2);
    }
}
