package com.dallefen.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dallefen.AppRun;
import com.dallefen.Gestures;
import com.dallefen.R;
import com.dallefen.ui.mine.OrderInfoActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreGoodsActivityTest {

    @Test
    public void pagesThroughAGoodsTypeAndOpensAnItem() {
        AppRun.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoreGoodsActivity.class)
                .putExtra(MoreGoodsActivity.GOODS_TYPE, "1");
        MoreGoodsActivity activity = Robolectric.buildActivity(MoreGoodsActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewId);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 6 && list.getChildCount() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Gestures.drag(list, 400, 20);
        Gestures.drag(list, 400, 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        list.scrollToPosition(0);
        AppRun.idleUntil(() -> !list.canScrollVertically(-1));
        Gestures.drag(activity.findViewById(R.id.refreshLayout), 20, 400);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() == 6);

        list.getChildAt(1).performClick();
        HomeFragmentTest.assertOpens(activity, OrderInfoActivity.class, OrderInfoActivity.URL,
                "https://www.shop.example/goods/102.html");
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
    }
}
