/*
 * Tests the Mine tab for a signed-in and a signed-out user. When signed in, it waits for the name
 * derived from the mobile number, checks in for points, and clicks each order, favourite, gift and
 * coupon tile to check the page URL and query it opens. It then shows that the profile is reloaded
 * when the tab is shown again and on resume. When signed out, it checks the guest name and the
 * login prompts, and that after one second HomeActivity finishes and restarts login on a cleared
 * task. A last test checks the contact screen's text.
 */
package com.dallefen.ui;

import static com.dallefen.ScreenInput.startedAfterClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.TestUsers;
import com.dallefen.ui.entrance.LoginActivity;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.ui.mine.SettingActivity;
import com.dallefen.ui.mine.UserProfilesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MineFragmentTest {

    /**
     * The expected nickname is a fixed prefix plus the mobile number from index 7 onward; for an
     * 11-digit number that is its last four digits.
     */
    private static String nameOf(String mobile) {
        return "用户" + mobile.substring(7);
    }

    @Test
    public void signedInShowsTheUserSignsInAndOpensItsPages() {
        AppRun.server();
        String mobile = TestUsers.signIn();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.tabMine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView nickname = home.findViewById(R.id.tvNickname);
        TextView score = home.findViewById(R.id.tvScore);
        // The profile loads asynchronously, so the looper is idled until the nickname matches; the
        // score starts at "0".
        AppRun.idleUntil(() -> nameOf(mobile).contentEquals(nickname.getText()));
        assertEquals("0", score.getText().toString());

        home.findViewById(R.id.llSignIn).performClick();
        // A successful check-in raises the score to 10 and shows a dialog fragment tagged with the
        // check-in text, whose message includes the points earned.
        AppRun.idleUntil(() -> "10".contentEquals(score.getText()));
        DialogFragment sign = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("签到");
        assertTrue(AppRun.shownTexts(sign.getDialog().getWindow().getDecorView()).contains("10积分"));
        // After the dialog is dismissed, a second check-in on the same day is refused with a
        // toast.
        sign.getDialog().findViewById(R.id.btnOk).performClick();
        home.findViewById(R.id.llSignIn).performClick();
        AppRun.idleUntil(() -> "今天已签到".equals(ShadowToast.getTextOfLatestToast()));

        // tiles and pages are parallel arrays: tile i must open OrderInfoActivity with the base
        // user URL plus pages[i].
        int[] tiles = {R.id.llWaitPayment, R.id.llWaitSending, R.id.llWaitDelivery, R.id.llFinished,
                R.id.alAllOrder, R.id.llCommented, R.id.alCollect, R.id.alGiftCard, R.id.alCoupon};
        String[] pages = {"order?order_state=10", "order?order_state=20", "order?order_state=30",
                "order?order_state=40", "order?order_state=-1", "comment?", "fav?", "my_gift?", "coupon?"};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Intent page = shadowOf(home).getNextStartedActivity();
            assertEquals(OrderInfoActivity.class.getName(), page.getComponent().getClassName());
            // URL and QUERY_ARGS are separate extras joined here with "?", so a tile without a
            // filter, such as "comment?", must carry an empty query extra.
            assertEquals("https://www.shop.example/app/user/" + pages[i], page.getStringExtra(OrderInfoActivity.URL)
                    + "?" + page.getStringExtra(OrderInfoActivity.QUERY_ARGS));
        }
        assertEquals(UserProfilesActivity.class.getName(), startedAfterClick(home, R.id.tvEditInfo));
        assertEquals(SettingActivity.class.getName(), startedAfterClick(home, R.id.alSetting));
        assertEquals(ContactUsActivity.class.getName(), startedAfterClick(home, R.id.alContactUs));

        // Refreshed each time the tab is shown, and on resume.
        String other = TestUsers.signIn();
        // After a different user signs in, leaving the tab and showing it again must reload the
        // name; Home is clicked first so that Mine becomes shown again.
        home.findViewById(R.id.tabHome).performClick();
        home.findViewById(R.id.tabMine).performClick();
        AppRun.idleUntil(() -> nameOf(other).contentEquals(nickname.getText()));
        String third = TestUsers.signIn();
        // A pause and resume alone, with no tab change, must also pick up the third user.
        controller.pause().resume();
        AppRun.idleUntil(() -> nameOf(third).contentEquals(nickname.getText()));
    }

    @Test
    public void signedOutShowsAGuestAsksToLogInAndThe403AnswerOpensLoginAfterOneSecond() {
        AppRun.server();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tabMine).performClick();
        // Showing the tab without a sign-in shows the login prompt toast, and the name falls back
        // to the guest label.
        AppRun.idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("游客", ((TextView) home.findViewById(R.id.tvNickname)).getText().toString());
        home.findViewById(R.id.tvEditInfo).performClick();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        // The toast is reset so the next assertion sees a toast from the check-in click, not the
        // identical one left by the edit-profile click.
        ShadowToast.reset();
        home.findViewById(R.id.llSignIn).performClick();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.alSetting).performClick();
        // Settings needs a sign-in, so the click opens LoginActivity with SettingActivity as the
        // screen to go to afterwards.
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SettingActivity.class, login.getSerializableExtra(LoginActivity.TARGET_CLASS));

        assertFalse(home.isFinishing());
        // The activity keeps running until one second of looper time has passed; only then does it
        // finish and start login again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        Intent relogin = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertEquals(HomeActivity.class, relogin.getSerializableExtra(LoginActivity.TARGET_CLASS));
        // The flags must be exactly new task plus clear task, so that no other screen of the app
        // survives the relogin.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relogin.getFlags());
    }

    @Test
    public void contactUsShowsTheContactText() {
        AppRun.server();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // The contact string resource must appear among the texts that shownTexts gathers from the
        // window.
        assertTrue(AppRun.shownTexts(contact.getWindow().getDecorView()).contains(contact.getString(R.string.contact_us_text)));
    }
}
