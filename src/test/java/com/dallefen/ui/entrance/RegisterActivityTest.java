/*
 * Checks the register screen: sending an SMS code and the 60-second countdown on the button,
 * registering with that code, the screen opened afterwards, the form checks and the user agreement
 * link. registerWithCode opens a screen, requests a code, reads it from the object AppRun.server()
 * returns and types it in along with the shared password. It leaves the register click to the
 * caller. screen() opens a screen without extras. After registering, the user is signed in and the
 * phone is stored as the user name.
 */
package com.dallefen.ui.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.ScreenInput;
import com.dallefen.SpHelper;
import com.dallefen.TestUsers;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.ui.mine.SettingActivity;

import static com.dallefen.ScreenInput.toastAfterClick;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static final int[] FORM = {R.id.register_edtPhone, R.id.register_edtCode,
            R.id.register_edtPassword, R.id.register_edtPasswordVerify};

    /**
     * Asserts the send toast and the disabled button before filling in the rest, so a failed send
     * stops the test here instead of at register.
     */
    private static RegisterActivity registerWithCode(Intent intent, String mobile) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        Button getCode = activity.findViewById(R.id.register_btnGetCode);
        assertEquals("请注意查收短信", toastAfterClick(activity, R.id.register_btnGetCode, FORM, mobile));
        assertFalse(getCode.isEnabled());
        String code = AppRun.server().lastCode(mobile);
        ((EditText) activity.findViewById(R.id.register_edtCode)).setText(code);
        ((EditText) activity.findViewById(R.id.register_edtPassword)).setText(TestUsers.PASSWORD);
        ((EditText) activity.findViewById(R.id.register_edtPasswordVerify)).setText(TestUsers.PASSWORD);
        return activity;
    }

    @Test
    public void smsCodeCountsDownThenRegisterSignsInAndOpensHome() {
        AppRun.server();
        String mobile = TestUsers.newMobile();
        RegisterActivity activity = registerWithCode(new Intent(), mobile);
        Button getCode = activity.findViewById(R.id.register_btnGetCode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second into the countdown the button reads 59 seconds, so the countdown starts from
        // 60.
        assertEquals("59秒后重试", getCode.getText().toString());
        // Another 61 seconds passes the end of the countdown, after which the button is enabled
        // and shows its retry text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", getCode.getText().toString());
        assertTrue(getCode.isEnabled());

        activity.findViewById(R.id.btnRegister).performClick();
        AppRun.idleUntil(activity::isFinishing);
        // Registration leaves a non-empty token and stores the phone as the user name.
        assertTrue(App.getInstance().getUserToken().length() > 0);
        assertEquals(mobile, SpHelper.getUserName(activity));
        // Without a TARGET_CLASS extra, the home screen is opened with the SINGLE_TOP and
        // CLEAR_TOP flags.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
    }

    @Test
    public void registerOpensTheGivenTarget() {
        AppRun.server();
        // A TARGET_CLASS extra replaces the home screen as the screen opened after registering.
        Intent intent = new Intent().putExtra(RegisterActivity.TARGET_CLASS, SettingActivity.class);
        RegisterActivity activity = registerWithCode(intent, TestUsers.newMobile());
        activity.findViewById(R.id.btnRegister).performClick();
        AppRun.idleUntil(activity::isFinishing);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checksAndServerRefusalsAreShown() {
        AppRun.server();
        String taken = TestUsers.newMobile();
        AppRun.server().addUser(taken, TestUsers.PASSWORD);
        String mobile = TestUsers.newMobile();
        int getCode = R.id.register_btnGetCode;
        assertEquals("请输入手机号码", toastAfterClick(screen(), getCode, FORM, ""));
        // A ten-digit number that does not start with 1 fails the format check.
        assertEquals("手机号码不正确", toastAfterClick(screen(), getCode, FORM, "2390000000"));
        RegisterActivity activity = screen();
        // A number that is already registered is refused by the server.
        assertEquals("该手机号已注册", toastAfterClick(activity, getCode, FORM, taken));
        Button button = activity.findViewById(getCode);
        assertTrue(button.isEnabled());
        // Two seconds later the text is still the retry text, so a refused send starts no
        // countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("重新获取", button.getText().toString());

        // Each password check gets a fresh screen from the factory.
        ScreenInput.assertPasswordFormChecks(RegisterActivityTest::screen, R.id.btnRegister, FORM, mobile);
    }

    private static RegisterActivity screen() {
        return Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @Test
    public void agreementOpensTheUserAgreementPage() {
        AppRun.server();
        RegisterActivity activity = screen();
        // The agreement link opens OrderInfoActivity titled with the agreement text, and building
        // a screen from that intent shows the title.
        activity.findViewById(R.id.tvUserAgreement).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderInfoActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("用户协议", page.getStringExtra(OrderInfoActivity.TITLE));
        OrderInfoActivity shown = Robolectric.buildActivity(OrderInfoActivity.class, page).setup().get();
        assertTrue(AppRun.shownTexts(shown.getWindow().getDecorView()).contains("用户协议"));
    }
}
