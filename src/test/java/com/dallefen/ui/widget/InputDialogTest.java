/*
 * Checks InputDialog's phone content type. A ten-digit entry is refused with a toast and the
 * dialog stays open, a valid number with spaces around it is returned trimmed, and a blank entry
 * returns an empty string. enter builds the dialog, types the text and presses OK; result asserts
 * a RESULT_OK finish and reads CONTENT_STRING_EXTRA.
 */
package com.dallefen.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dallefen.AppRun;
import com.dallefen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest {

    private static InputDialog enter(Intent intent, String text) {
        InputDialog dialog = Robolectric.buildActivity(InputDialog.class, intent).setup().get();
        ((EditText) dialog.findViewById(R.id.edtContent)).setText(text);
        dialog.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static String result(InputDialog dialog) {
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        return shadowOf(dialog).getResultIntent().getStringExtra(InputDialog.CONTENT_STRING_EXTRA);
    }

    @Test
    public void thePhoneTypeReturnsOnlyAPhoneNumberOrNothing() {
        AppRun.server();
        Intent phone = new Intent().putExtra("content_type", InputDialog.CONTENT_TYPE_PHONE_EXTRA);
        // Ten digits fail the number check, so the dialog is not finished.
        InputDialog refused = enter(phone, "1390000000");
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
        // Spaces are trimmed before the check and in the value returned.
        assertEquals("13900000000", result(enter(phone, " 13900000000 ")));
        // A blank entry is accepted and gives an empty result rather than a refusal.
        assertEquals("", result(enter(phone, " ")));
    }
}
