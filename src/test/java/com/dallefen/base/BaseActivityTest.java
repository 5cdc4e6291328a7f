/*
 * Exercises the shared BaseActivity helpers on the bare TestScreen. These are the loading dialog,
 * a fragment tagged 通用加载 whose message can be changed by String events posted on EventBus, and the
 * paging and refresh helpers. The showLoading helper idles the main looper before looking the
 * fragment up, so the pending show has run.
 */
package com.dallefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dallefen.R;
import com.dallefen.base.widget.LoadingDialog;
import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Built in field initialisers, so JUnit's new instance per test gives each test its own set-up
     * screen.
     */
    private final ActivityController<TestScreen> controller =
            Robolectric.buildActivity(TestScreen.class).setup();
    private final TestScreen screen = controller.get();

    @After
    public void tearDown() {
        controller.destroy();
    }

    private LoadingDialog showLoading(String message, boolean cancelable) {
        screen.showLoading(message, cancelable);
        shadowOf(Looper.getMainLooper()).idle();
        return (LoadingDialog) screen.getSupportFragmentManager().findFragmentByTag("通用加载");
    }

    private static String text(LoadingDialog dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.tvMessage)).getText().toString();
    }

    @Test
    public void theLoadingDialogShowsItsMessageTakesStringEventsAndIsDismissed() {
        LoadingDialog dialog = showLoading("正在加载...", false);
        assertEquals("正在加载...", text(dialog));
        assertFalse(shadowOf(dialog.getDialog()).isCancelable());

        EventBus.getDefault().post("已加载一半");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已加载一半", text(dialog));

        screen.dismissLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("通用加载"));
    }

    @Test
    public void anEmptyLoadingMessageShowsTheDefaultTextAndOneDialogShowsAtATime() {
        LoadingDialog first = showLoading("第一个", true);
        // A second showLoading removes the first dialog. An empty message falls back to 加载中...,
        // and passing true makes the dialog cancelable.
        LoadingDialog dialog = showLoading("", true);
        assertFalse(first.isAdded());
        assertEquals("加载中...", text(dialog));
        assertTrue(shadowOf(dialog.getDialog()).isCancelable());
    }

    @Test
    public void pagingCountsPagesUntilTheLastAndResetsToTheFirst() {
        // With three pages the next index starts at 2, and each addCurrentPage returns the new
        // page, so once page 3 is reached there is no next page.
        screen.setTotalPage(3);
        assertEquals(2, screen.getNextPageIndex());
        assertTrue(screen.hasNext());
        assertEquals(2, screen.addCurrentPage());
        assertEquals(3, screen.addCurrentPage());
        assertFalse(screen.hasNext());

        // After a reset the next index is 2 again but hasNext reports false. Refreshing is then
        // started on the layout registered with setRefreshTarget.
        screen.resetPageInfo();
        assertEquals(2, screen.getNextPageIndex());
        assertFalse(screen.hasNext());

        SwipyRefreshLayout layout = new SwipyRefreshLayout(screen);
        screen.setRefreshTarget(layout, false);
        screen.setRefreshing();
        assertTrue(layout.isRefreshing());
    }
}
