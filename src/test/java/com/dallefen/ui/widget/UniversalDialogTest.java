/*
 * Shows UniversalDialog over a TestScreen. It checks that the main message, sub message, confirm
 * text and cancel text land in their views, that a String posted on the default EventBus replaces
 * the sub message while the dialog is shown, and that empty or null texts hide their views. It
 * also checks that each button reports once through the callback and dismisses the dialog. JUnit
 * creates a new instance for each test, so the controller, dialog and clicks start fresh every
 * time.
 */
package com.dallefen.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dallefen.R;
import com.dallefen.base.TestScreen;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UniversalDialogTest {
    /**
     * Built together with the test instance; tearDown destroys it so the activity does not outlive
     * the test.
     */
    private final ActivityController<TestScreen> controller =
            Robolectric.buildActivity(TestScreen.class).setup();
    private final UniversalDialog dialog = new UniversalDialog();
    /**
     * Gains one word per callback call, so a repeated call would appear as two words.
     */
    private String clicks = "";

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void show(String subMessage, String confirmText) {
        dialog.setMainMessage("确定清除缓存吗？");
        dialog.setSubMessage(subMessage);
        dialog.setConfirmText(confirmText);
        dialog.setNegativeText("取消");
        dialog.setCallback(new UniversalDialog.CallbackAdapter() {
            @Override
            public void onOKClick() {
                clicks += "ok ";
            }

            @Override
            public void onCancelClick() {
                clicks += "cancel ";
            }
        });
        // Showing commits the fragment asynchronously; idling makes its Dialog available to
        // view().
        dialog.show(controller.get().getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView view(int id) {
        return dialog.getDialog().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Every button click must dismiss the dialog, so it is no longer added afterwards.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void showsItsTextsTakesStringEventsAndReportsOk() {
        show("将删除图片缓存", "确定");
        assertEquals("确定清除缓存吗？", view(R.id.universal_dialog_tvMainMsg).getText().toString());
        assertEquals("将删除图片缓存", view(R.id.universal_dialog_tvSubMsg).getText().toString());
        assertEquals("确定", view(R.id.universal_dialog_btnOK).getText().toString());
        assertEquals("取消", view(R.id.universal_dialog_btnCancel).getText().toString());

        // The posted String becomes the sub message once the looper has run.
        EventBus.getDefault().post("还剩3项");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("还剩3项", view(R.id.universal_dialog_tvSubMsg).getText().toString());

        click(R.id.universal_dialog_btnOK);
        assertEquals("ok ", clicks);
    }

    @Test
    public void emptyTextsHideTheirViewsAndCancelIsReported() {
        // An empty sub message and a null confirm text both leave their views GONE.
        show("", null);
        assertEquals(View.GONE, view(R.id.universal_dialog_tvSubMsg).getVisibility());
        assertEquals(View.GONE, view(R.id.universal_dialog_btnOK).getVisibility());
        click(R.id.universal_dialog_btnCancel);
        assertEquals("cancel ", clicks);
    }
}
