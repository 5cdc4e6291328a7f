/*
 * Checks ChangePasswordActivity's form by handing toastAfterClick the ids in FORM together with
 * matching texts, clicking btnModify and comparing the toast that results; a successful change is
 * confirmed by logging in with the new password.
 */
package com.dallefen.ui.mine;

import static com.dallefen.ScreenInput.toastAfterClick;
import static org.junit.Assert.assertEquals;

import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.ScreenInput;
import com.dallefen.TestUsers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    /**
     * The field order here fixes the order of the texts in every call and case row below: old
     * password, new password, repeat.
     */
    private static final int[] FORM = {R.id.edtOldPassword, R.id.edtPassword, R.id.edtPasswordVerify};

    private static ChangePasswordActivity screen() {
        return Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
    }

    @Test
    public void changesThePasswordOnTheServer() {
        AppRun.server();
        String mobile = TestUsers.signIn();
        assertEquals("修改成功", toastAfterClick(screen(), R.id.btnModify, FORM, TestUsers.PASSWORD, "abcdef", "abcdef"));
        // Logging in with the new password shows the change reached the server, not only that a
        // success toast appeared.
        ScreenInput.logIn(mobile, "abcdef");
    }

    @Test
    public void checksAndServerRefusalsAreShown() {
        AppRun.server();
        TestUsers.signIn();
        // Each row is the expected toast followed by the old, new and repeated password. A blank
        // old password counts as missing, 654321 draws the server's wrong-password refusal, and
        // the three-letter pair hits the length rule. A fresh screen per row keeps one refusal
        // from affecting the next.
        String[][] cases = {
                {"请输入旧密码", " ", "abcdef", "abcdef"},
                {"请输入新密码", "123456", "", "abcdef"},
                {"请输入新密码", "123456", "abcdef", ""},
                {"两次输入的密码不一致", "123456", "abcdef", "abcdeF"},
                {"原密码错误", "654321", "abcdef", "abcdef"},
                {"密码不能小于6位", "123456", "abc", "abc"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], toastAfterClick(screen(), R.id.btnModify, FORM, c[1], c[2], c[3]));
        }
    }
}
