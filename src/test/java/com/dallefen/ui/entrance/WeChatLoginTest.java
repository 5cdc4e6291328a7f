/*
 * Drives a third-party sign-in end to end under Robolectric. A click on ivWxLogin in LoginActivity
 * shows a not-bound toast and queues a BindGuideActivity intent that carries the ThirdAccount. The
 * guide's two rows open RegisterActivity or BindActivity. Signing in on BindActivity stores a
 * token and opens the target class, and a later click on ivWxLogin then signs in directly. The
 * second test checks that both bind screens close when no account extra is supplied.
 */
package com.dallefen.ui.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.TestUsers;
import com.dallefen.model.ThirdAccount;
import com.dallefen.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The only test that binds the stand-in WeChat account, so it finds it unbound first. */
@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {

    @Test
    public void unboundWeChatGoesThroughBindGuideToBindThenSignsIn() {
        AppRun.server();
        // The target class travels in the start intent and is expected back, first in
        // BindActivity's "targetClass" extra and then as the screen started at the end.
        Intent start = new Intent().putExtra(LoginActivity.TARGET_CLASS, HomeActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        login.findViewById(R.id.ivWxLogin).performClick();
        // The login answer arrives asynchronously, so the looper runs until a start is queued;
        // peek leaves that start in the queue for getNextStartedActivity below.
        AppRun.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("未绑定帐号", ShadowToast.getTextOfLatestToast());
        Intent guideIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(BindGuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        ThirdAccount account = (ThirdAccount) guideIntent.getSerializableExtra("third_account");
        assertEquals("standin-wx-openid", account.getUid());
        assertEquals("2", account.getType());
        // While the account is unbound, no user token is stored.
        assertEquals("", App.getInstance().getUserToken());

        BindGuideActivity guide = Robolectric.buildActivity(BindGuideActivity.class, guideIntent).setup().get();
        // getNextStartedActivity removes each start it returns, so the start read after the
        // rlHasAccount click is that click's own.
        guide.findViewById(R.id.rlNoAccount).performClick();
        Intent register = shadowOf(guide).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("standin-wx-openid", ((ThirdAccount) register.getSerializableExtra("third_account")).getUid());
        guide.findViewById(R.id.rlHasAccount).performClick();
        Intent bindIntent = shadowOf(guide).getNextStartedActivity();
        assertEquals(BindActivity.class.getName(), bindIntent.getComponent().getClassName());
        assertEquals(HomeActivity.class, bindIntent.getSerializableExtra("targetClass"));

        // A fresh mobile is registered on the server so BindActivity has an existing account to
        // sign in with.
        String mobile = TestUsers.newMobile();
        AppRun.server().addUser(mobile, TestUsers.PASSWORD);
        BindActivity bind = Robolectric.buildActivity(BindActivity.class, bindIntent).setup().get();
        ((EditText) bind.findViewById(R.id.login_phone_edit)).setText(mobile);
        ((EditText) bind.findViewById(R.id.login_pass_edit)).setText(TestUsers.PASSWORD);
        bind.findViewById(R.id.login_btnLogin).performClick();
        // BindActivity finishes once binding succeeds; waiting on isFinishing covers the server
        // round trip.
        AppRun.idleUntil(bind::isFinishing);
        String bindToken = App.getInstance().getUserToken();
        assertTrue(bindToken.length() > 0);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

        // The same start intent is reused; now that the account is bound, the click should sign in
        // directly and finish the login screen.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, start).setup().get();
        again.findViewById(R.id.ivWxLogin).performClick();
        AppRun.idleUntil(again::isFinishing);
        // A differing token shows that the second click performed its own sign-in rather than
        // keeping the token from binding.
        assertNotEquals(bindToken, App.getInstance().getUserToken());
        Intent target = shadowOf(again).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void bindScreensWithoutAnAccountClose() {
        AppRun.server();
        // With no "third_account" extra, both bind screens finish during setup, while an empty
        // ThirdAccount is enough to keep BindActivity open.
        assertTrue(Robolectric.buildActivity(BindGuideActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(BindActivity.class).setup().get().isFinishing());
        Intent withAccount = new Intent().putExtra("third_account", new ThirdAccount());
        assertFalse(Robolectric.buildActivity(BindActivity.class, withAccount).setup().get().isFinishing());
    }
}
