package com.dallefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.dallefen.App;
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

    private static String nameOf(String mobile) {
        return "用户" + mobile.substring(7);
    }

    private static Intent clickAndGetStarted(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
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
        AppRun.idleUntil(() -> nameOf(mobile).contentEquals(nickname.getText()));
        assertEquals("0", score.getText().toString());
        assertEquals(mobile, App.getInstance().getUserInfo().getMobile());

        home.findViewById(R.id.llSignIn).performClick();
        AppRun.idleUntil(() -> "10".contentEquals(score.getText()));
        DialogFragment sign = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("签到");
        assertTrue(AppRun.shownTexts(sign.getDialog().getWindow().getDecorView()).contains("10积分"));
        sign.getDialog().findViewById(R.id.btnOk).performClick();
        home.findViewById(R.id.llSignIn).performClick();
        AppRun.idleUntil(() -> "今天已签到".equals(ShadowToast.getTextOfLatestToast()));

        int[] tiles = {R.id.llWaitPayment, R.id.llWaitSending, R.id.llWaitDelivery, R.id.llFinished, R.id.alAllOrder};
        String[] states = {"order_state=10", "order_state=20", "order_state=30", "order_state=40", "order_state=-1"};
        for (int i = 0; i < tiles.length; i++) {
            Intent order = clickAndGetStarted(home, tiles[i]);
            assertEquals(OrderInfoActivity.class.getName(), order.getComponent().getClassName());
            assertEquals("https://www.shop.example/app/user/order", order.getStringExtra(OrderInfoActivity.URL));
            assertEquals(states[i], order.getStringExtra(OrderInfoActivity.QUERY_ARGS));
        }
        int[] pages = {R.id.llCommented, R.id.alCollect, R.id.alGiftCard, R.id.alCoupon};
        String[] paths = {"comment", "fav", "my_gift", "coupon"};
        for (int i = 0; i < pages.length; i++) {
            Intent page = clickAndGetStarted(home, pages[i]);
            assertEquals("https://www.shop.example/app/user/" + paths[i], page.getStringExtra(OrderInfoActivity.URL));
            assertEquals("", page.getStringExtra(OrderInfoActivity.QUERY_ARGS));
        }
        assertEquals(UserProfilesActivity.class.getName(),
                clickAndGetStarted(home, R.id.tvEditInfo).getComponent().getClassName());
        assertEquals(SettingActivity.class.getName(),
                clickAndGetStarted(home, R.id.alSetting).getComponent().getClassName());
        assertEquals(ContactUsActivity.class.getName(),
                clickAndGetStarted(home, R.id.alContactUs).getComponent().getClassName());

        // Refreshed each time the tab is shown, and on resume.
        String other = TestUsers.signIn();
        home.findViewById(R.id.tabHome).performClick();
        home.findViewById(R.id.tabMine).performClick();
        AppRun.idleUntil(() -> nameOf(other).contentEquals(nickname.getText()));
        String third = TestUsers.signIn();
        controller.pause().resume();
        AppRun.idleUntil(() -> nameOf(third).contentEquals(nickname.getText()));
    }

    @Test
    public void signedOutShowsAGuestAsksToLogInAndThe403AnswerOpensLoginAfterOneSecond() {
        AppRun.server();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tabMine).performClick();
        AppRun.idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("游客", ((TextView) home.findViewById(R.id.tvNickname)).getText().toString());
        home.findViewById(R.id.tvEditInfo).performClick();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        home.findViewById(R.id.llSignIn).performClick();
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        Intent login = clickAndGetStarted(home, R.id.alSetting);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SettingActivity.class, login.getSerializableExtra(LoginActivity.TARGET_CLASS));
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        assertFalse(home.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        Intent relogin = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), relogin.getComponent().getClassName());
        assertEquals(HomeActivity.class, relogin.getSerializableExtra(LoginActivity.TARGET_CLASS));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, relogin.getFlags());
    }

    @Test
    public void contactUsShowsTheContactTextAndGoesBack() {
        AppRun.server();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        assertTrue(AppRun.shownTexts(contact.getWindow().getDecorView())
                .contains(contact.getString(R.string.contact_us_text)));
        contact.findViewById(R.id.ivBack).performClick();
        assertTrue(contact.isFinishing());
    }
}
