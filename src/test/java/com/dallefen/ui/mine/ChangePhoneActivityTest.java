/*
 * Covers ChangePhoneActivity's two buttons, btnGetCode and btnOk, by filling edtPhone and edtCode
 * through toastAfterClick and comparing toasts. The first test walks local checks and server
 * refusals, checks that the buttons are enabled again afterwards, and checks that back returns
 * RESULT_OK without a number. The second shows that without a signed-in user the screen asks for
 * login and, one second later, finishes and opens LoginActivity on a cleared task.
 */
package com.dallefen.ui.mine;

import static com.dallefen.ScreenInput.toastAfterClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.TestUsers;
import com.dallefen.ui.entrance.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChangePhoneActivityTest {

    private static final int[] FORM = {R.id.edtPhone, R.id.edtCode};

    private static ChangePhoneActivity screen() {
        return Robolectric.buildActivity(ChangePhoneActivity.class).setup().get();
    }

    @Test
    public void checksAndServerRefusalsAreShownAndBackReturnsNoNumber() {
        AppRun.server();
        TestUsers.signIn();
        String taken = TestUsers.newMobile();
        AppRun.server().addUser(taken, TestUsers.PASSWORD);
        assertEquals("请输入手机号", toastAfterClick(screen(), R.id.btnGetCode, FORM, ""));
        assertEquals("手机号码不正确", toastAfterClick(screen(), R.id.btnGetCode, FORM, "13900"));
        // This instance is kept so its code button can be inspected after the server refuses a
        // number that is already registered.
        ChangePhoneActivity activity = screen();
        assertEquals("该手机号已注册", toastAfterClick(activity, R.id.btnGetCode, FORM, taken));
        Button getCode = activity.findViewById(R.id.btnGetCode);
        // After the refusal the button is enabled again and shows its retry label.
        assertTrue(getCode.isEnabled());
        assertEquals("重新获取", getCode.getText().toString());

        String mobile = TestUsers.newMobile();
        // Each row is the expected toast, phone and code. The unused fresh mobile passes the phone
        // checks so the code checks are reached, and 000000 is refused as a wrong code.
        String[][] cases = {
                {"请输入手机号码", "", "1"},
                {"手机号码不正确", "23900000000", "1"},
                {"请输验证码", mobile, ""},
                {"验证码错误", mobile, "000000"},
        };
        for (String[] c : cases) {
            activity = screen();
            assertEquals(c[0], toastAfterClick(activity, R.id.btnOk, FORM, c[1], c[2]));
            // btnOk must be usable again after every refusal.
            assertTrue(activity.findViewById(R.id.btnOk).isEnabled());
        }

        // Pressing back on the last screen, where no number was set, gives RESULT_OK with a null
        // CONTENT_STRING_EXTRA.
        activity.findViewById(R.id.ivBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(null, shadowOf(activity).getResultIntent().getStringExtra(ChangePhoneActivity.CONTENT_STRING_EXTRA));
    }

    @Test
    public void withoutAValidTokenTheAnswerOpensLoginAfterOneSecond() {
        // There is no TestUsers.signIn here, so the code request meets the not-logged-in answer.
        AppRun.server();
        ChangePhoneActivity activity = screen();
        assertEquals("请先登录", toastAfterClick(activity, R.id.btnGetCode, FORM, TestUsers.newMobile()));
        // The redirect to login is delayed by one second; idling the main looper for that long
        // lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK starts login on an emptied task, so back cannot return
        // to the screens behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }
}
