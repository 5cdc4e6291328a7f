/*
 * Drives BaseActivity.checkPermission for the camera through a small screen that appends each
 * answer to a string. The tests check three paths: an immediate grant, a system request, and a
 * rationale dialog. In that dialog the positive button opens the app's settings and the negative
 * button denies. Each test gets a fresh screen from setUp, which tearDown destroys.
 */
package com.dallefen.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityPermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;

    /** A screen that asks for the camera and records the answers. */
    public static class CameraScreen extends TestScreen implements BaseActivity.OnPermissionCheckedListener {
        /**
         * Each answer is appended with a trailing space, so the order of repeated callbacks can be
         * asserted as one string.
         */
        String answers = "";

        void askForCamera() {
            checkPermission(new String[]{CAMERA}, "需要相机权限", this);
        }

        @Override
        public void grant() {
            answers += "grant ";
        }

        @Override
        public void denied() {
            answers += "denied ";
        }

        @Override
        public void checked(boolean always) {
        }
    }

    private ActivityController<CameraScreen> controller;
    private CameraScreen screen;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(CameraScreen.class).setup();
        screen = controller.get();
    }

    /** Asks with a rationale to show, checks the dialog's text and presses one of its buttons. */
    @After
    public void tearDown() {
        controller.destroy();
    }

    private void answerRationale(int button) {
        // Forcing the rationale flag sends checkPermission down the dialog path instead of asking
        // the system. The looper is idled so the dialog is shown and its click is handled.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        screen.askForCamera();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要相机权限", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRationaleLeadsToTheAppSettingsAndIsCheckedAgainOnReturn() {
        answerRationale(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens this package's details page in system settings, and no answer
        // is given yet.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.dallefen", settings.getDataString());
        assertEquals("", screen.answers);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        // Returning to the screen with the permission now held reports grant once, and a second
        // pause and resume does not report it again.
        controller.pause().resume();
        assertEquals("grant ", screen.answers);
        controller.pause().resume();
        assertEquals("grant ", screen.answers);
    }

    @Test
    public void grantedAtOnceDeniedOnCancelOtherwiseTheSystemIsAsked() {
        screen.askForCamera();
        // With no rationale and no permission, the system is asked with request code 1000, and no
        // answer arrives until it replies.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(CAMERA, request.requestedPermissions[0]);
        assertEquals(1000, request.requestCode);
        assertEquals("", screen.answers);

        answerRationale(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("denied ", screen.answers);

        // Once the permission is held, asking again answers grant synchronously.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        screen.askForCamera();
        assertEquals("denied grant ", screen.answers);
    }
}
