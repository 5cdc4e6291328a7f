/*
 * Edits the signed-in user's profile, starting from the user info cached in App. The nickname is
 * edited in an InputDialog started for a result and is sent to the server only when the save
 * button is pressed. The phone number comes back from ChangePhoneActivity and goes straight into
 * the cached info. An avatar picked or taken with a square crop is uploaded as soon as TakePhoto
 * reports success. The TakePhoto instance is made lazily by getTakePhoto and must also receive the
 * lifecycle, activity-result and permission-result calls that are forwarded below.
 */
package com.dallefen.ui.mine;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.R;
import com.dallefen.RequestParam;
import com.dallefen.base.BaseActivity;
import com.dallefen.base.widget.OnMultiClickListener;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.SignHelper;
import com.dallefen.model.UserInfoResp;
import com.dallefen.model.base.BaseResponse;
import com.dallefen.model.resp.UploadAvatarResp;
import com.dallefen.ui.widget.ChoicePhotoDialog;
import com.dallefen.ui.widget.CircleImageView;
import com.dallefen.ui.widget.InputDialog;
import com.dallefen.ui.widget.actionLayout.ActionLayoutWithMultiValue;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class UserProfilesActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener {

    private AppCompatImageView ivBack;
    private CircleImageView ivAvatar;
    private ActionLayoutWithMultiValue actionPhone;
    private ActionLayoutWithMultiValue actionNickName;
    /**
     * Nickname chosen in the dialog but not yet saved; empty means there is nothing to save.
     */
    private String nickname;
    private String phone;
    private static final int EDIT_NICKNAME_REQUEST_CODE = 2;
    private static final int EDIT_PHONE_REQUEST_CODE = 3;
    private TakePhoto takePhoto;
    /**
     * Pending TakePhoto call kept while a permission request is open, so
     * onRequestPermissionsResult can resume it.
     */
    private InvokeParam invokeParam;
    private RelativeLayout rlAvatar;
    private UserInfoResp.UserInfo userData;
    private AppCompatButton btnSave;
    private File photoFile;

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user_profile;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        ivAvatar = findView(R.id.ivAvatar);
        actionPhone = findView(R.id.actionPhone);
        actionNickName = findView(R.id.actionNickName);
        rlAvatar = findView(R.id.rlAvatar);
        btnSave = findView(R.id.btnModify);
    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
        userData = App.getInstance().getUserInfo();
        fillUserInfo();
    }

    @Override
    protected void handleSavedInstanceState(Bundle savedInstanceState) {
        // Calling getTakePhoto here also creates the instance that the avatar listeners read
        // straight from the takePhoto field.
        getTakePhoto().onCreate(savedInstanceState);
        super.handleSavedInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getTakePhoto().onSaveInstanceState(outState);
    }

    @Override
    protected void setListener() {
        ivBack.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });

        rlAvatar.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                ChoicePhotoDialog dialog = new ChoicePhotoDialog();
                dialog.setOnOkClickListener(new ChoicePhotoDialog.CallbackAdapter() {
                    @Override
                    public void onChoiceAPhotoClick() {
                        super.onChoiceAPhotoClick();
                        // A count of 1 limits the gallery pick to a single image, which is then
                        // cropped.
                        takePhoto.onPickMultipleWithCrop(1, getCropOptions());
                    }

                    @Override
                    public void onTakeAPhotoClick() {
                        super.onTakeAPhotoClick();
                        // getAvatarFile deletes any earlier capture, so the camera writes to a
                        // fresh file at the fixed path.
                        Uri uri = Uri.fromFile(getAvatarFile());
                        takePhoto.onPickFromCaptureWithCrop(uri, getCropOptions());
                    }
                });
                dialog.show(getFragmentManager(), "拍照");
            }
        });

        actionNickName.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(UserProfilesActivity.this, InputDialog.class);
                Bundle bundle = new Bundle();
                bundle.putString("title", "昵称");
                bundle.putInt("max_lines", 1);
                bundle.putString("hint", "输入昵称");
                // The cached nickname fills the dialog by default.
                if (userData != null) {
                    bundle.putString("content", userData.getNickname());
                }
                // A nickname edited but not yet saved is shown instead of the cached one.
                if (!TextUtils.isEmpty(nickname)) {
                    bundle.putString("content", nickname);
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, EDIT_NICKNAME_REQUEST_CODE);
            }
        });

        actionPhone.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                Intent intent = new Intent(UserProfilesActivity.this, ChangePhoneActivity.class);
                startActivityForResult(intent, EDIT_PHONE_REQUEST_CODE);
            }
        });

        btnSave.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // With no pending nickname the button only shows "not modified"; phone and avatar
                // changes never go through this button.
                if (TextUtils.isEmpty(nickname)) {
                    showToast("未修改");
                    return;
                }
                updateUserInfo(nickname);
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The library turns the raw result into a permission type and, with the stored
        // invokeParam, carries on with the call that was waiting.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(UserProfilesActivity.this, type, invokeParam, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to TakePhoto first, because camera, gallery and crop results also
        // arrive here; after that only results with data for the two request codes are handled.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            String value = data.getStringExtra("content");
            if (requestCode == EDIT_NICKNAME_REQUEST_CODE) {
                // An empty value from either screen leaves the shown value and the pending state
                // unchanged.
                if (!TextUtils.isEmpty(value)) {
                    this.nickname = value;
                    actionNickName.setValue(nickname);
                    btnSave.setEnabled(true);
                }
            } else if (requestCode == EDIT_PHONE_REQUEST_CODE) {
                if (!TextUtils.isEmpty(value)) {
                    phone = value;
                    actionPhone.setValue(phone);
                    // The phone number goes into the cached user info at once and is not sent with
                    // the save button.
                    if (App.getInstance().getUserInfo() != null) {
                        App.getInstance().getUserInfo().setMobile(phone);
                    }
                    btnSave.setEnabled(true);
                }
            }
        }
    }

    /**
     * Empty nickname or mobile fields leave the row's existing value; the avatar URL is loaded
     * with a placeholder until it arrives.
     */
    private void fillUserInfo() {
        if (userData == null) {
            return;
        }
        if (!TextUtils.isEmpty(userData.getNickname())) {
            actionNickName.setValue(userData.getNickname());
        }
        if (!TextUtils.isEmpty(userData.getMobile())) {
            actionPhone.setValue(userData.getMobile());
        }
        Glide.with(this).load(userData.getAvatar()).placeholder(R.mipmap.icon_txx).dontTransform().dontAnimate().into(ivAvatar);
    }

    /**
     * Equal X and Y aspect values (300 and 300) force a square, 1:1 crop.
     */
    private CropOptions getCropOptions() {
        CropOptions.Builder builder = new CropOptions.Builder()
                .setAspectX(300)
                .setAspectY(300);
        return builder.create();
    }

    //头像保存地址
    private File getAvatarFile() {
        // A fixed path under the external storage root: the parent folder is created if needed and
        // an old file is removed, so each capture starts empty.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/avatar.jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Only a result with an image and a non-empty original path is used; the image is shown at
        // once and uploaded in the same step.
        if (result.getImage() != null && !TextUtils.isEmpty(result.getImage().getOriginalPath())) {
            photoFile = new File(result.getImage().getOriginalPath());
            btnSave.setEnabled(true);
            loadLocalPhoto();
            uploadAvatar();
        }
    }

    @Override
    public void takeFail(TResult result, String msg) {

    }

    @Override
    public void takeCancel() {

    }

    /**
     * TakePhoto calls this before each operation to check its permissions; when the answer is
     * WAIT, the call is kept until the permission result comes back.
     */
    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    /**
     * 获取TakePhoto实例
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            // The proxy sends calls through invoke for the permission check before they reach
            // TakePhotoImpl, which reports back through takeSuccess, takeFail and takeCancel.
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    private void loadLocalPhoto() {
        // Memory and disk caching are turned off because the same file path can hold a new image
        // each time, and a cached copy would show the old picture.
        Glide.with(this)
                .load(photoFile)
                .placeholder(R.mipmap.icon_txx)
                .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .dontAnimate().into(ivAvatar);
    }

    private void updateUserInfo(String newName) {
        showLoading("操作中...", true);

        String token = App.getInstance().getUserToken();
        // The signature is built from the same token and nickname that are sent, so both must
        // match what goes to editNickname.
        Map<String, RequestParam> params = new HashMap<>();
        params.put("token", new RequestParam(true, token));
        params.put("nickname", new RequestParam(true, newName));
        String sign = SignHelper.getSign(params);
        RetrofitUtil.getInstance()
                .create(Api.class)
                .editNickname(token, newName, sign)
                .enqueue(new CallbackAdapter<BaseResponse>(new BusinessCallback() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        // Each callback returns early once the activity is finishing or destroyed,
                        // so it never touches the loading dialog or toasts of a dead screen.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        showToast("修改成功");
                        // The cached user info changes only after the server accepts the new name,
                        // so other screens that read it see only saved values.
                        if (App.getInstance().getUserInfo() != null) {
                            App.getInstance().getUserInfo().setNickname(newName);
                        }
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        showToast(message);
                        isShowLogin(code);
                    }

                    @Override
                    public void onError(Throwable throwable, String message) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        showToast(message);
                    }
                }));
    }

    private void uploadAvatar() {
        // A LinkedHashMap keeps the text parts in the order they were added; here that is only the
        // token.
        LinkedHashMap<String, RequestBody> params = new LinkedHashMap<>();
        RetrofitUtil.addParam(params, "token", App.getInstance().getUserToken());
        List<MultipartBody.Part> requestBodyList = new ArrayList<>();
        // With no photo file, the request carries only the token and no file part.
        if (photoFile != null) {
            requestBodyList.addAll(RetrofitUtil.files2Parts("file", new String[]{photoFile.getAbsolutePath()}, MediaType.parse("image/*")));
        }
        showLoading("上传头像...", true);
        RetrofitUtil.getInstance()
                .create(Api.class)
                .uploadAvatar(params, requestBodyList)
                .enqueue(new CallbackAdapter<UploadAvatarResp>(
                        new BusinessCallback<UploadAvatarResp>() {
                            @Override
                            public void onSuccess(UploadAvatarResp response) {
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                dismissLoading();
                                showToast("修改成功");
                                // The avatar address returned by the server replaces the cached
                                // one, but only when the response has data and user info is
                                // cached.
                                if (response.getData() != null && App.getInstance().getUserInfo() != null) {
                                    App.getInstance().getUserInfo().setAvatar(response.getData().getAvatar());
                                }
                            }

                            @Override
                            public void onFailure(String code, String message) {
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                dismissLoading();
                                showToast(message);
                                isShowLogin(code);
                            }

                            @Override
                            public void onError(Throwable throwable, String message) {
                                if (isFinishing() || isDestroyed()) {
                                    return;
                                }
                                dismissLoading();
                                showToast(message);
                            }
                        }
                ));
    }
}
