/*
 * Checks HomeActivity's bottom tabs under Robolectric. After setup, the fragment tagged "home" is
 * a visible HomeFragment. Clicking a tab shows that tab's fragment, hides the other one and marks
 * the clicked tab as selected. The same fragment instances are reused, so switching back only
 * unhides the existing home fragment.
 */
package com.dallefen.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dallefen.AppRun;
import com.dallefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startsOnTheHomeTabAndSwitchesTabsByShowAndHide() {
        // The shop server is brought up first, so screens that load data on creation have
        // something to answer them.
        AppRun.server();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment home = fm.findFragmentByTag("home");
        assertTrue(home instanceof HomeFragment && home.isVisible());

        activity.findViewById(R.id.tabMine).performClick();
        // The tab switch runs as a fragment transaction on the main looper, so the looper must be
        // idled before the tags and visibility are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment mine = fm.findFragmentByTag("mine");
        assertTrue(mine instanceof MineFragment && mine.isVisible());
        // `home` was taken before the switch, so finding it hidden proves the existing fragment
        // was hidden and not replaced by a new one.
        assertTrue(home.isHidden());
        assertTrue(activity.findViewById(R.id.tabMine).isSelected());

        activity.findViewById(R.id.tabHome).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mine.isHidden());
        assertFalse(home.isHidden());
        assertTrue(activity.findViewById(R.id.tabHome).isSelected());
    }
}
