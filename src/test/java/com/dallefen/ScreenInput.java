package com.dallefen;

import android.app.Activity;
import android.widget.EditText;

import com.dallefen.ui.entrance.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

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
}
