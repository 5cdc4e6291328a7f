/*
 * Drives the Home tab's list end to end. It waits for the server's five rows and checks their view
 * types. It then clicks a banner page, a box's "more" link and a tile, a single goods row and the
 * search icon, checking which screen each click opens and with which extra. It also pulls the list
 * down to reload after clearing the adapter, and checks that rebinding a row with other goods
 * resets its picture to the placeholder. assertOpens is also used by MoreGoodsActivityTest.
 */
package com.dallefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallefen.AppRun;
import com.dallefen.Gestures;
import com.dallefen.R;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;
import com.dallefen.ui.adapter.base.GoodsAdapter;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.ui.widget.GoodsLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void showsTheServerRowsOpensWhatIsClickedAndReloadsOnPullDown() {
        AppRun.server();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewId);
        // Both conditions are needed, because the adapter may hold five items before the
        // RecyclerView has laid out the rows that are clicked below.
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() > 1);
        int[] types = new int[5];
        for (int i = 0; i < 5; i++) {
            types[i] = list.getAdapter().getItemViewType(i);
        }
        // Row 0 is the banner, rows 1 and 2 are boxes with a "more" link and tiles, and rows 3 and
        // 4 are single goods; the clicks below rely on this order.
        assertEquals("[0, 1, 1, 2, 2]", java.util.Arrays.toString(types));

        // The banner's ViewPager is the first child of row 0's layout, and its child 1 is the
        // second page, expected to open activity 2.
        ViewPager banner = (ViewPager) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        banner.getChildAt(1).performClick();
        assertOpens(activity, OrderInfoActivity.class, OrderInfoActivity.URL, "https://www.shop.example/activity/2.html");

        View boxRow = list.getChildAt(1);
        boxRow.findViewById(R.id.tvMore).performClick();
        // The "more" link passes the box's goods type as a string extra, which is "1" for the
        // first box.
        assertOpens(activity, MoreGoodsActivity.class, MoreGoodsActivity.GOODS_TYPE, "1");
        boxRow.findViewById(R.id.gl2).performClick();
        assertOpens(activity, OrderInfoActivity.class, OrderInfoActivity.URL, "https://www.shop.example/goods/102.html");

        // Row 4 lies below the visible area, so it is scrolled in and laid out before its holder
        // is looked up.
        list.scrollToPosition(4);
        AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(4) != null);
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertOpens(activity, OrderInfoActivity.class, OrderInfoActivity.URL, "https://www.shop.example/goods/201.html");

        activity.findViewById(R.id.ivSearch).performClick();
        assertEquals(SearchGoodsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        list.scrollToPosition(0);
        // A pull-down only starts a refresh once the list cannot scroll any further up, so the top
        // is reached first.
        AppRun.idleUntil(() -> !list.canScrollVertically(-1));
        ((GoodsAdapter) list.getAdapter()).setData(null);
        SwipyRefreshLayout refreshLayout = activity.findViewById(R.id.refreshLayout);
        // Any earlier refresh must end first, so that isRefreshing right after the drag reflects
        // this drag alone.
        AppRun.idleUntil(() -> !refreshLayout.isRefreshing());
        // A drag from 20 down to 400 pulls the list down. Because the data was cleared just above,
        // the count of 5 awaited below can only come from this reload.
        Gestures.drag(refreshLayout, 20, 400);
        assertTrue(refreshLayout.isRefreshing());
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 5);
        // Main-looper time is advanced 500 ms after the data arrives, and only then is the
        // indicator expected to be off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(refreshLayout.isRefreshing());
    }

    @Test
    public void aRowBoundToOtherGoodsShowsThePlaceholderNotTheLastPicture() {
        AppRun.server();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewId);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 5 && list.getChildCount() > 1);
        View box = list.findViewHolderForAdapterPosition(1).itemView;
        // Position 1 is a box, checked through its first tile's picture; position 3 is a single
        // goods row with its own picture view.
        assertRebindShowsThePlaceholder(list, 1, ((GoodsLayout) box.findViewById(R.id.gl1)).getIvGoodsPic());
        list.scrollToPosition(3);
        AppRun.idleUntil(() -> list.findViewHolderForAdapterPosition(3) != null);
        assertRebindShowsThePlaceholder(list, 3,
                list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ivGoodsPic));
    }

    /** Binds the next row's goods into this row, whose picture still shows its last goods. */
    private static void assertRebindShowsThePlaceholder(RecyclerView list, int position, ImageView picture) {
        // The red drawable marks the picture as still showing earlier goods, so the assertion
        // below proves that the bind replaced it.
        picture.setImageDrawable(new ColorDrawable(Color.RED));
        // Binding the data of position + 1 into this holder mimics a recycled row receiving other
        // goods.
        list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(position), position + 1);
        // The drawable must have been created from the icon_no_photo mipmap, which is the
        // placeholder set during the bind.
        assertEquals(R.mipmap.icon_no_photo, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    /**
     * Checks the class and one string extra of the next activity started from `from`. Each call
     * consumes one started intent, so it must directly follow the click it checks.
     */
    static void assertOpens(android.app.Activity from, Class<?> screen, String extra, String value) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(extra));
    }
}
