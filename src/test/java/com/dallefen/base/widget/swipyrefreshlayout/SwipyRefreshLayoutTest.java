/*
 * Checks when SwipyRefreshLayout fires its refresh listener. Each layout gets one child, is
 * measured and laid out at 320x480 pixels, and adds every direction it reports to one shared list.
 * The final assertion therefore covers the whole sequence of drags across three layouts.
 */
package com.dallefen.base.widget.swipyrefreshlayout;

import static com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayoutDirection.BOTH;
import static com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayoutDirection.BOTTOM;
import static com.dallefen.base.widget.swipyrefreshlayout.SwipyRefreshLayoutDirection.TOP;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;

import com.dallefen.Gestures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipyRefreshLayoutTest {
    private final List<SwipyRefreshLayoutDirection> refreshes = new ArrayList<>();
    private boolean contentBelowTheTop;

    private SwipyRefreshLayout layout(SwipyRefreshLayoutDirection direction) {
        Context context = RuntimeEnvironment.getApplication();
        SwipyRefreshLayout layout = new SwipyRefreshLayout(context);
        layout.addView(new View(context) {
            @Override
            public boolean canScrollVertically(int direction) {
                // A negative direction asks whether the child can scroll up. Returning true mimics
                // content scrolled away from its top. Downward scrolling always returns false, so
                // the child always sits at its bottom end.
                return direction < 0 && contentBelowTheTop;
            }
        });
        layout.setDirection(direction);
        layout.setOnRefreshListener(refreshes::add);
        layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 320, 480);
        return layout;
    }

    @Test
    public void refreshesOnAFarEnoughPullFromAnEndItsDirectionAllowsWhileNotRefreshing() {
        SwipyRefreshLayout top = layout(TOP);
        // On the TOP layout, an upward drag and a 50 pixel pull do nothing, and neither does a
        // pull while the content is below its top. The next 300 pixel pull refreshes. The pull
        // after that is ignored because refreshing is still on.
        Gestures.drag(top, 400, 100);
        Gestures.drag(top, 100, 150);
        contentBelowTheTop = true;
        Gestures.drag(top, 100, 400);
        contentBelowTheTop = false;
        Gestures.drag(top, 100, 400);
        Gestures.drag(top, 100, 400);

        SwipyRefreshLayout bottom = layout(BOTTOM);
        // BOTTOM ignores the downward pull and refreshes on the upward one.
        Gestures.drag(bottom, 100, 400);
        Gestures.drag(bottom, 400, 100);

        SwipyRefreshLayout both = layout(BOTH);
        // BOTH accepts either end. Clearing refreshing between the drags lets the second drag
        // fire.
        Gestures.drag(both, 100, 400);
        both.setRefreshing(false);
        Gestures.drag(both, 400, 100);
        assertEquals(Arrays.asList(TOP, BOTTOM, TOP, BOTTOM), refreshes);
    }
}
