/*
 * Checks the login screen. A successful login stores the token and the credentials, posts the
 * requested EventCode and opens the target screen, while empty fields and server refusals only
 * show toasts. The tests also cover the password eye toggle and the links to the other entry
 * screens. EventCodes is registered on EventBus around the login to collect every code posted, and
 * ScreenInput fills the phone and password fields and presses login.
 */
package com.dallefen.ui.entrance;

import static com.dallefen.ScreenInput.startedAfterClick;
import static com.dallefen.ScreenInput.toastAfterClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.ScreenInput;
import com.dallefen.SpHelper;
import com.dallefen.TestUsers;
import com.dallefen.model.EventCode;
import com.dallefen.ui.HomeActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Collects the code of each EventCode posted while it is registered, in order.
     */
    public static class EventCodes {
        final List<Integer> codes = new ArrayList<>();

        @Subscribe
        public void on(EventCode event) {
            codes.add(event.getCode());
        }
    }

    private static LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void loginStoresTokenAndCredentialsPostsEventOpensTargetAndTheNextLoginIsPrefilled() {
        AppRun.server();
        String mobile = TestUsers.newMobile();
        // addUser returns a token for the new user, and the test uses it to show that the login
        // issues a different one.
        String oldToken = AppRun.server().addUser(mobile, TestUsers.PASSWORD);
        EventCodes events = new EventCodes();
        EventBus.getDefault().register(events);
        Intent intent = new Intent().putExtra(LoginActivity.TARGET_CLASS, HomeActivity.class)
                .putExtra(LoginActivity.EVENT_CODE, 7);
        LoginActivity activity = start(intent);
        ScreenInput.typeLogin(activity, mobile, TestUsers.PASSWORD);
        // Login finishes the screen, so once isFinishing is true the token and the event are in
        // place.
        AppRun.idleUntil(activity::isFinishing);
        EventBus.getDefault().unregister(events);

        String token = App.getInstance().getUserToken();
        assertTrue(token.length() > 0);
        assertNotEquals(oldToken, token);
        // The token is kept both in App and in shared preferences.
        assertEquals(token, SpHelper.getToken(App.getInstance()));
        // Exactly one event was posted, carrying the EVENT_CODE extra 7.
        assertEquals(List.of(7), events.codes);
        Intent target = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), target.getComponent().getClassName());
        // The target is opened with SINGLE_TOP and CLEAR_TOP, so an existing instance is reused
        // and the screens above it are cleared.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, target.getFlags());

        // A fresh screen is prefilled with the phone and password stored by the last login.
        LoginActivity next = start(new Intent());
        assertEquals(mobile, ((EditText) next.findViewById(R.id.login_phone_edit)).getText().toString());
        assertEquals(TestUsers.PASSWORD, ((EditText) next.findViewById(R.id.login_pass_edit)).getText().toString());
        // Without a target or event code it only closes.
        next.findViewById(R.id.login_btnLogin).performClick();
        AppRun.idleUntil(next::isFinishing);
        assertEquals(null, shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsAndServerRefusalsAreShownAndKeepTheScreen() {
        AppRun.server();
        String mobile = TestUsers.newMobile();
        AppRun.server().addUser(mobile, TestUsers.PASSWORD);
        LoginActivity activity = start(new Intent());
        int[] form = {R.id.login_phone_edit, R.id.login_pass_edit};
        // Each row gives the expected toast, then the phone and the password to type; a password
        // of one space counts as empty.
        String[][] cases = {
                {"要输入帐号哦", "", "x"},
                {"要输入密码哦", mobile, " "},
                {"密码错误", mobile, "wrong-password"},
                {"该手机号未注册", TestUsers.newMobile(), TestUsers.PASSWORD},
        };
        for (String[] c : cases) {
            assertEquals(c[0], toastAfterClick(activity, R.id.login_btnLogin, form, c[1], c[2]));
        }
        assertFalse(activity.isFinishing());
        // After only failed attempts, no token and no user name are stored.
        assertEquals("", App.getInstance().getUserToken());
        assertEquals("", SpHelper.getUserName(activity));
    }

    @Test
    public void eyeShowsAndHidesThePasswordLinksOpenForgetPasswordAndRegisterQqIsNotReady() {
        AppRun.server();
        LoginActivity activity = start(new Intent());
        EditText password = activity.findViewById(R.id.login_pass_edit);
        // The password starts hidden, and each click on the eye flips it.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.findViewById(R.id.login_ivSeePassword).performClick();
        assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        activity.findViewById(R.id.login_ivSeePassword).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        assertEquals(ForgetPasswordActivity.class.getName(), startedAfterClick(activity, R.id.tv_forget_pwd));
        assertEquals(RegisterActivity.class.getName(), startedAfterClick(activity, R.id.tv_rigister));
        // The QQ button shows its toast only after the main looper runs.
        activity.findViewById(R.id.ivQQLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("此功能开发中", ShadowToast.getTextOfLatestToast());
    }
}
