/*
 * Exercises SettingActivity. The clear-cache row shows the size of the files under the app cache
 * directory and deletes them only after the confirm dialog's OK. The profile, change-password and
 * test-pay rows open their screens. Logout clears the stored token so that a fresh App.onCreate
 * finds none. answerClearCache is the shared step that opens the dialog, checks its question and
 * presses one button.
 */
package com.dallefen.ui.mine;

import static com.dallefen.ScreenInput.startedAfterClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.format.Formatter;

import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.SpHelper;
import com.dallefen.TestUsers;
import com.dallefen.model.OrderInfo;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.PayActivity;
import com.dallefen.ui.entrance.LoginActivity;
import com.dallefen.ui.widget.actionLayout.ActionLayoutWithMultiValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * Idles before the lookup because showing a DialogFragment commits asynchronously, and idles
     * after the click so the button's callback has run before the caller checks the outcome.
     */
    private static void answerClearCache(SettingActivity activity, int button) {
        activity.findViewById(R.id.actionClearCache).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("清除缓存");
        assertTrue(AppRun.shownTexts(confirm.getDialog().getWindow().getDecorView()).contains("确定清除缓存吗？"));
        confirm.getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheCacheSizeAndClearsItOnlyAfterConfirming() throws IOException {
        AppRun.server();
        App app = App.getInstance();
        // A 3000-byte file inside a subfolder means the displayed size must count nested files.
        File cached = new File(app.getCacheDir(), "page/cached.bin");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3000]);
        }
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ActionLayoutWithMultiValue size = activity.findViewById(R.id.actionClearCache);
        // The size arrives asynchronously, so the loop waits until the row shows the same text
        // Formatter produces for 3000 bytes.
        AppRun.idleUntil(() -> Formatter.formatFileSize(app, 3000).equals(size.getValue()));

        // Cancel must leave the cached file in place.
        answerClearCache(activity, R.id.universal_dialog_btnCancel);
        assertTrue(cached.exists());
        answerClearCache(activity, R.id.universal_dialog_btnOK);
        AppRun.idleUntil(() -> "清除缓存成功".equals(ShadowToast.getTextOfLatestToast()));
        // After clearing, the row should show the formatted size for zero bytes and the file must
        // be gone.
        AppRun.idleUntil(() -> Formatter.formatFileSize(app, 0).equals(size.getValue()));
        assertFalse(cached.exists());
    }

    @Test
    public void opensProfileChangePasswordAndTheTestPayment() {
        AppRun.server();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(UserProfilesActivity.class.getName(), startedAfterClick(activity, R.id.actionSetting));
        assertEquals(ChangePasswordActivity.class.getName(), startedAfterClick(activity, R.id.actionChangePwd));
        activity.findViewById(R.id.actionTestPay).performClick();
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The test-pay row passes a fixed order with id 46 and amount 0.01.
        OrderInfo order = pay.getParcelableExtra("orderInfo");
        assertEquals("46", order.getOrderId());
        assertEquals("0.01", order.getCashMoney());
    }

    @Test
    public void theTokenOutlivesARestartUntilLogoutClearsItAndOpensLoginOnAClearedTask() {
        AppRun.server();
        TestUsers.signIn();
        String token = App.getInstance().getUserToken();
        // Running App.onCreate again simulates a restart; the token must come back from storage.
        App.getInstance().onCreate();
        assertEquals(token, App.getInstance().getUserToken());

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        activity.findViewById(R.id.btnLogout).performClick();
        // Logout finishes the screen and blanks both the in-memory token and the one kept by
        // SpHelper.
        assertTrue(activity.isFinishing());
        assertEquals("", App.getInstance().getUserToken());
        assertEquals("", SpHelper.getToken(activity));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(HomeActivity.class, login.getSerializableExtra(LoginActivity.TARGET_CLASS));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // A second restart shows that the blank token was persisted, not only reset in memory.
        App.getInstance().onCreate();
        assertEquals("", App.getInstance().getUserToken());
    }
}
