/*
 * Tests UserProfilesActivity as opened from HomeActivity's Mine tab, after that tab has loaded the
 * signed-in user into App. Child screens are driven by hand: the intent the profile starts is
 * built into InputDialog or ChangePhoneActivity, and their result is fed back with receiveResult,
 * the same way picker and camera results are delivered. The cases cover editing and saving the
 * nickname, refusing a save with no change, taking a new phone number back, the photo-choice
 * dialog not surviving recreation, and uploading an avatar from a picked or captured image.
 */
package com.dallefen.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.TestUsers;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.widget.InputDialog;
import com.dallefen.ui.widget.actionLayout.ActionLayoutWithMultiValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UserProfilesActivityTest {

    /** Signs in, lets the Mine tab cache the user and opens the profile from its edit link. */
    private static UserProfilesActivity openFromMineTab() {
        return openControllerFromMineTab().get();
    }

    /**
     * Returns the controller so a test can recreate the activity. It waits until the tab has
     * cached the user before clicking tvEditInfo, so the profile has user data to show.
     */
    private static ActivityController<UserProfilesActivity> openControllerFromMineTab() {
        AppRun.server();
        TestUsers.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tabMine).performClick();
        AppRun.idleUntil(() -> App.getInstance().getUserInfo() != null);
        home.findViewById(R.id.tvEditInfo).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(UserProfilesActivity.class, intent).setup();
    }

    /**
     * Reads the value text of an ActionLayoutWithMultiValue row.
     */
    private static String value(Activity activity, int id) {
        return ((ActionLayoutWithMultiValue) activity.findViewById(id)).getValue();
    }

    /**
     * Writes a real 40x30 JPEG so the upload has decodable image data; parent folders are created
     * first in case the target folder does not exist yet.
     */
    private static void writeImage(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Opens the avatar choice dialog tagged "拍照" and presses one of its buttons. This dialog lives
     * in the platform fragment manager, not the support one SettingActivityTest uses.
     */
    private static void choose(UserProfilesActivity profile, int button) {
        profile.findViewById(R.id.rlAvatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment choice = (DialogFragment) profile.getFragmentManager().findFragmentByTag("拍照");
        choice.getDialog().findViewById(button).performClick();
    }

    /**
     * Success means the toast appeared and the cached avatar became a .jpg under /avatar/ on the
     * local server, on any port.
     */
    private static void awaitUpload() {
        AppRun.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(App.getInstance().getUserInfo().getAvatar()
                .matches("http://127\\.0\\.0\\.1:\\d+/avatar/\\w+\\.jpg"));
    }

    @Test
    public void showsTheCachedUserAndSavesANicknameFromTheInputDialog() {
        UserProfilesActivity profile = openFromMineTab();
        String nickname = App.getInstance().getUserInfo().getNickname();
        assertEquals(nickname, value(profile, R.id.actionNickName));
        assertEquals(App.getInstance().getUserInfo().getMobile(), value(profile, R.id.actionPhone));

        profile.findViewById(R.id.actionNickName).performClick();
        Intent request = shadowOf(profile).getNextStartedActivity();
        InputDialog input = Robolectric.buildActivity(InputDialog.class, request).setup().get();
        EditText content = input.findViewById(R.id.edtContent);
        assertEquals("输入昵称", content.getHint().toString());
        assertEquals(nickname, content.getText().toString());
        assertTrue(AppRun.shownTexts(input.getWindow().getDecorView()).contains("昵称"));
        // Surrounding spaces are trimmed while the inner space is kept, as the expected "新 昵称"
        // shows.
        content.setText("  新 昵称 ");
        input.findViewById(R.id.btnOk).performClick();
        // Delivers InputDialog's result code and intent to the profile, as the platform would when
        // the dialog finishes.
        shadowOf(profile).receiveResult(request, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        assertEquals("新 昵称", value(profile, R.id.actionNickName));
        // Editing only changes the displayed row; the cached user keeps the old nickname until
        // btnModify saves it.
        assertEquals(nickname, App.getInstance().getUserInfo().getNickname());

        profile.findViewById(R.id.btnModify).performClick();
        AppRun.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("新 昵称", App.getInstance().getUserInfo().getNickname());
    }

    @Test
    public void savingWithoutAChangeIsRefusedAndTheNewPhoneComesBackFromChangePhone() {
        UserProfilesActivity profile = openFromMineTab();
        // With nothing edited, the save is refused with the not-modified toast.
        profile.findViewById(R.id.btnModify).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未修改", ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.actionPhone).performClick();
        Intent request = shadowOf(profile).getNextStartedActivity();
        ChangePhoneActivity change = Robolectric.buildActivity(ChangePhoneActivity.class, request).setup().get();
        String mobile = TestUsers.newMobile();
        ((EditText) change.findViewById(R.id.edtPhone)).setText(mobile);
        change.findViewById(R.id.btnGetCode).performClick();
        // The code the server recorded for this mobile is read back and typed in, so the change
        // can succeed.
        AppRun.idleUntil(() -> AppRun.server().lastCode(mobile) != null);
        ((EditText) change.findViewById(R.id.edtCode)).setText(AppRun.server().lastCode(mobile));
        change.findViewById(R.id.btnOk).performClick();
        AppRun.idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
        // The screen closes one second after success; idling that long lets it finish before its
        // result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(change.isFinishing());

        shadowOf(profile).receiveResult(request, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals(mobile, value(profile, R.id.actionPhone));
        // The new number reaches both the profile row and the cached user.
        assertEquals(mobile, App.getInstance().getUserInfo().getMobile());

        profile.findViewById(R.id.actionNickName).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(App.getInstance().getUserInfo().getNickname(), edit.getStringExtra("content"));
        // The nickname editor is opened with the current nickname and without a content_type
        // extra.
        assertFalse(edit.hasExtra("content_type"));
    }

    @Test
    public void aPhotoChoiceOpenWhenTheScreenIsRecreatedCloses() {
        ActivityController<UserProfilesActivity> controller = openControllerFromMineTab();
        controller.get().findViewById(R.id.rlAvatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate rebuilds the activity and its fragment manager; the choice dialog must not be
        // restored.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(controller.get().getFragmentManager().findFragmentByTag("拍照"));
    }

    @Test
    public void aPickedPhotoIsUploadedAndShownOnTheMineTab() throws IOException {
        UserProfilesActivity profile = openFromMineTab();
        // Storage permission is granted up front, so choosing a photo goes straight to the picker.
        shadowOf(profile.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(profile, R.id.btnChoice_a_photo);
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = new File(profile.getFilesDir(), "photo.jpg");
        writeImage(photo);
        // The picked image is returned as a file Uri in the result data.
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        awaitUpload();

        // A new HomeActivity shows the uploaded avatar; the wait ends once Glide has set a
        // GlideDrawable on ivAvatar.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tabMine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView avatar = home.findViewById(R.id.ivAvatar);
        AppRun.idleUntil(() -> avatar.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void aCapturedPhotoIsUploadedOnceThePermissionsAreGranted() throws IOException {
        UserProfilesActivity profile = openFromMineTab();
        // With no permissions granted yet, the first start is the platform's permission request.
        choose(profile, R.id.btnTake_a_photo);
        Intent ask = shadowOf(profile).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(profile.getApplication()).grantPermissions(permissions);
        // Grants both permissions and delivers the request result by hand, with request code
        // 0x7103 and both entries granted.
        profile.onRequestPermissionsResult(0x7103, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The image is written to the EXTRA_OUTPUT path the activity supplied, and the result
        // carries no data intent, so the activity must use that path.
        writeImage(new File(output.getPath()));
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
        awaitUpload();
    }
}
