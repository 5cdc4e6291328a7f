package com.dallefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.dallefen.ui.entrance.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

/** Typing and clicking on the app's screens for tests. */
public final class ScreenInput {

    private ScreenInput() {
    }

    /**
     * Types the texts into the first fields, clicks the button and returns the toast it leads to.
     * The app's guard drops a second click within 1.5 s (wall clock), so give each click a fresh
     * screen.
     */
    public static String toastAfterClick(Activity activity, int button, int[] fields, String... texts) {
        for (int i = 0; i < texts.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(texts[i]);
        }
        ShadowToast.reset();
        activity.findViewById(button).performClick();
        AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks the view and returns the class name of the activity that the click started. */
    public static String startedAfterClick(Activity activity, int view) {
        activity.findViewById(view).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Types into the login screen and clicks login. */
    public static void typeLogin(LoginActivity activity, String mobile, String password) {
        ((EditText) activity.findViewById(R.id.login_phone_edit)).setText(mobile);
        ((EditText) activity.findViewById(R.id.login_pass_edit)).setText(password);
        activity.findViewById(R.id.login_btnLogin).performClick();
    }

    /** Logs in on a new login screen and waits until it closes, as it does on success. */
    public static void logIn(String mobile, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeLogin(activity, mobile, password);
        AppRun.idleUntil(activity::isFinishing);
    }

    /**
     * The checks of a form of mobile, SMS code, password and confirmation, then the server's
     * refusal of a wrong code, each on a fresh screen that stays open.
     */
    public static void assertPasswordFormChecks(Supplier<? extends Activity> screen, int button, int[] form,
                                                String mobile) {
        String[][] cases = {
                {"请输入手机号码", "", "1", "123456", "123456"},
                {"手机号码不正确", "1390000000", "1", "123456", "123456"},
                {"请输验证码", mobile, "", "123456", "123456"},
                {"请输入密码", mobile, "1", "", "123456"},
                {"请确认密码", mobile, "1", "123456", ""},
                {"密码不能小于6位", mobile, "1", "12345", "12345"},
                {"两次密码输入不一致", mobile, "1", "123456", "123457"},
                {"验证码错误", mobile, "000000", "123456", "123456"},
        };
        for (String[] c : cases) {
            Activity activity = screen.get();
            assertEquals(c[0], toastAfterClick(activity, button, form, c[1], c[2], c[3], c[4]));
            assertFalse(activity.isFinishing());
        }
    }
}
