/*
 * Collects the old password, a new password and its confirmation, checks them on the device, then
 * sends the old and new passwords to the server's change-password call. The base activity supplies
 * the layout, view-binding, listener and setup hooks that this class fills in. The request runs
 * asynchronously, and its callbacks dismiss the loading indicator and report the outcome in a
 * toast, unless the activity is already finishing or destroyed.
 */
package com.dallefen.ui.mine;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;

import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.R;
import com.dallefen.RequestParam;
import com.dallefen.base.BaseActivity;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.SignHelper;
import com.dallefen.model.base.BaseResponse;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.entrance.LoginActivity;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity {
    private AppCompatImageView ivBack;
    private AppCompatEditText edtOldPwd;
    private AppCompatEditText edtNewPwd;
    private AppCompatEditText edtPasswordVerify;
    private AppCompatButton btnChangePwd;

    /**
     * No extras are read, because this screen needs no input from its caller.
     */
    @Override
    protected void getExtraParams() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_password;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        edtOldPwd = findView(R.id.edtOldPassword);
        edtNewPwd = findView(R.id.edtPassword);
        edtPasswordVerify = findView(R.id.edtPasswordVerify);
        btnChangePwd = findView(R.id.btnModify);

    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
    }

    @Override
    protected int getStatusBarColor() {
        // Opaque white background for the status bar.
        return Color.parseColor("#FFFFFF");
    }

    @Override
    protected void setListener() {

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each value is trimmed, so input made only of spaces counts as empty, and leading
                // or trailing spaces are never part of a password sent to the server.
                String oldPwd = edtOldPwd.getText().toString().trim();
                String newPwd = edtNewPwd.getText().toString().trim();
                String verifyPwd = edtPasswordVerify.getText().toString().trim();

                // Checks run in order and the first one that fails shows a toast and stops:
                // emptiness of the old, new and confirmation fields, then equality. For example,
                // old "a", new "abc" and confirmation "abd" pass all three emptiness checks and
                // stop at the mismatch with a long toast.
                if (TextUtils.isEmpty(oldPwd)) {
                    showToast("请输入旧密码");
                    return;
                }

                if (TextUtils.isEmpty(newPwd)) {
                    showToast("请输入新密码");
                    return;
                }

                if (TextUtils.isEmpty(verifyPwd)) {
                    showToast("请输入新密码");
                    return;
                }

                if (!newPwd.equals(verifyPwd)) {
                    showLongToast("两次输入的密码不一致");
                    return;
                }
                // Reached only when all three fields are non-empty and the new password equals the
                // confirmation; the old password is never compared with the new one.
                changePassword(oldPwd, newPwd);
            }
        });

    }


    private void changePassword(String oldPwd, String newPwd) {
        showLoading("操作中...", true);
        String token = App.getInstance().getUserToken();
        // Both passwords go out twice: as call arguments and inside the map given to
        // SignHelper.getSign, so the signature covers the same values that are sent. The token is
        // passed separately and is not in the signed map.
        RetrofitUtil.getInstance().create(Api.class).changePassword(oldPwd, newPwd, SignHelper.getSign(new HashMap<String, RequestParam>() {{
            put("old_password", new RequestParam(true, oldPwd));
            put("new_password", new RequestParam(true, newPwd));

        }}), token).enqueue(new CallbackAdapter<BaseResponse>(new BusinessCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                // The response can arrive after the user has left, and this guard keeps the
                // callback from touching the UI of a finishing or destroyed activity.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // On success the screen stays open and the fields keep their contents.
                dismissLoading();
                showToast("修改成功");
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(errorMessage);
                // Only business failures forward a server error code; transport errors in onError
                // have none to pass.
                isShowLogin(errorCode);
            }

            @Override
            public void onError(Throwable e, String errorMessage) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(errorMessage);
            }
        }));
    }

    /**
     * Opens login as a fresh task: NEW_TASK together with CLEAR_TASK removes the activities
     * already in the task, and the targetClass extra names HomeActivity. This screen is then
     * closed.
     */
    private void showLogin() {
        Intent it = new Intent(this, LoginActivity.class);
        it.putExtra("targetClass", HomeActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(it);
        finish();
    }
}
