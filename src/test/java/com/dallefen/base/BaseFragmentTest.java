/*
 * Checks BaseFragment's refresh and paging helpers on a minimal fragment hosted by TestScreen. The
 * test starts a refresh on a SwipyRefreshLayout and times its delayed stop with the paused main
 * looper. It then steps the page counter to the last page and resets it.
 */
package com.dallefen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /** The smallest fragment on BaseFragment, without a view. */
    public static class TestFragment extends BaseFragment {
        @Override
        protected void getExtraParams() {
        }

        @Override
        protected int initContentView() {
            return 0;
        }

        @Override
        protected void initUIComponent() {
        }

        @Override
        protected void processLogic() {
        }

        @Override
        protected void setListener() {
        }
    }

    @Test
    public void refreshStopsHalfASecondAfterCompletionAndPagesCountToTheLast() {
        ActivityController<TestScreen> controller = Robolectric.buildActivity(TestScreen.class).setup();
        TestFragment fragment = new TestFragment();
        // The fragment is added without a container and committed at once, so it is attached
        // before its helpers run.
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        SwipyRefreshLayout layout = new SwipyRefreshLayout(controller.get());
        controller.get().setContentView(layout);
        fragment.setRefreshing(layout);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(layout.isRefreshing());

        fragment.completeRefresh(true);
        // The stop is posted 500 ms later: at 499 ms the indicator is still on, and one more
        // millisecond turns it off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(layout.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(layout.isRefreshing());

        // With two pages, the first addCurrentPage reaches page 2, the last one, and a reset
        // returns the current page to 1.
        fragment.setTotalPage(2);
        assertTrue(fragment.hasNext());
        assertEquals(2, fragment.addCurrentPage());
        assertFalse(fragment.hasNext());
        fragment.resetPageInfo();
        assertEquals(1, fragment.getCurrentPage());
        controller.destroy();
    }
}
