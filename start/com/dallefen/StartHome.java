package com.dallefen;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.dallefen.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs HomeActivity under Robolectric with the shop server
 * stand-in on 127.0.0.1 and prints what the Home tab shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() {
        AppRun.server();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerViewId);
        AppRun.idleUntil(() -> list.getAdapter().getItemCount() > 1 && list.getChildCount() > 1);
        System.out.println("==== Home tab ====");
        ViewPager banner = (ViewPager) ((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0);
        System.out.println("[banner: " + banner.getAdapter().getCount() + " images]");
        for (String text : AppRun.shownTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("==================");
    }
}
