/*
 * Covers the password reset screen: requesting an SMS code, resetting the password with it, the
 * delayed close and the form checks. toastAfterClick fills the FORM fields in order with the given
 * values, clicks a button and returns the latest toast. The object from AppRun.server() adds users
 * and returns the code it last sent to a number.
 */
package com.dallefen.ui.entrance;

import static com.dallefen.ScreenInput.toastAfterClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.ScreenInput;
import com.dallefen.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    /**
     * The field order matches the order of the values passed to toastAfterClick: phone, code,
     * password, repeated password.
     */
    private static final int[] FORM = {R.id.forget_password_edtPhone, R.id.forget_password_edtCode,
            R.id.forget_password_edtPassword, R.id.forget_password_edtPasswordVerify};

    private static ForgetPasswordActivity screen() {
        return Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
    }

    @Test
    public void smsCodeResetsThePasswordClosesAfterOneSecondAndTheNewPasswordLogsIn() {
        AppRun.server();
        String mobile = TestUsers.newMobile();
        AppRun.server().addUser(mobile, TestUsers.PASSWORD);
        ForgetPasswordActivity activity = screen();
        assertEquals("请注意查收短信", toastAfterClick(activity, R.id.forget_password_btnGetCode, FORM, mobile));
        // After a code is sent, the button stays disabled while its countdown runs.
        assertFalse(activity.findViewById(R.id.forget_password_btnGetCode).isEnabled());
        String code = AppRun.server().lastCode(mobile);
        assertEquals("修改成功", toastAfterClick(activity, R.id.forget_password_btnModify, FORM,
                mobile, code, "654321", "654321"));
        // The screen waits one second after the success toast before it finishes.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());

        // Logging in with the new password shows that the reset reached the server.
        ScreenInput.logIn(mobile, "654321");
    }

    @Test
    public void checksAndServerRefusalsAreShown() {
        AppRun.server();
        String mobile = TestUsers.newMobile();
        AppRun.server().addUser(mobile, TestUsers.PASSWORD);
        int getCode = R.id.forget_password_btnGetCode;
        assertEquals("请输入手机号", toastAfterClick(screen(), getCode, FORM, ""));
        // A seven-digit number fails the format check.
        assertEquals("手机号码不正确", toastAfterClick(screen(), getCode, FORM, "1390000"));
        ForgetPasswordActivity activity = screen();
        assertEquals("该手机号未注册", toastAfterClick(activity, getCode, FORM, TestUsers.newMobile()));
        Button button = activity.findViewById(getCode);
        // When the server refuses an unregistered number, the button is enabled again and shows
        // its retry text.
        assertTrue(button.isEnabled());
        assertEquals("重新获取", button.getText().toString());

        // Passing a factory lets each password check run on a fresh screen.
        ScreenInput.assertPasswordFormChecks(ForgetPasswordActivityTest::screen, R.id.forget_password_btnModify,
                FORM, mobile);
    }
}
