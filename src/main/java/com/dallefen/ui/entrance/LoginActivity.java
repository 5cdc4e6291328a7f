/*
 * Handles sign-in with a phone number and password or through WeChat authorization, storing the
 * returned token and then optionally notifying listeners or opening a target screen. The launching
 * intent can carry a target activity class and an event code. After a successful login, a positive
 * code is posted on EventBus, the target is brought to the front and this screen closes. Saved
 * credentials prefill the form. WeChat login goes through the UMeng SDK, whose result reaches
 * infoListener and then thirdpartyLogin. If the third-party account is not recognized, the flow
 * hands off to BindGuideActivity with the same target and code. Activity results and saved state
 * are forwarded to the SDK.
 */
package com.dallefen.ui.entrance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.R;
import com.dallefen.RequestParam;
import com.dallefen.SpHelper;
import com.dallefen.base.BaseActivity;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.SignHelper;
import com.dallefen.model.EventCode;
import com.dallefen.model.ThirdAccount;
import com.dallefen.model.resp.LoginResp;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseActivity {
    /**
     * Sentinel meaning no event to post. Only codes greater than this are sent on EventBus after
     * login.
     */
    public static final int INVALID_CODE = 0;
    public static final String TARGET_CLASS = "targetClass";
    public static final String EVENT_CODE = "eventCode";

    private AppCompatButton btnLogin;
    private AppCompatEditText edtMobile, edtPassword;
    private ImageButton ivbSeePassword;
    private TextView tvForgetPassword, tvRegister;

    private AppCompatImageView ivWxLogin;//微信
    private AppCompatImageView ivQQLogin;//qq


    /**
     * Holds INVALID_CODE unless the launching intent supplies EVENT_CODE.
     */
    private int eventCode = INVALID_CODE;
    /**
     * Activity to open after a successful login; when it is null the screen just closes.
     */
    private Class targetClass;
    private UMShareAPI umShareAPI;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initUIComponent() {
        btnLogin = findView(R.id.login_btnLogin);
        edtMobile = findView(R.id.login_phone_edit);
        edtPassword = findView(R.id.login_pass_edit);
        ivbSeePassword = findView(R.id.login_ivSeePassword);
        tvForgetPassword = findView(R.id.tv_forget_pwd);
        tvRegister = findView(R.id.tv_rigister);

        ivWxLogin = findView(R.id.ivWxLogin);
        ivQQLogin = findView(R.id.ivQQLogin);
    }

    @Override
    protected void getExtraParams() {
        // Without an intent the defaults stay: no target and no event code.
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        targetClass = (Class) intent.getSerializableExtra(TARGET_CLASS);
        eventCode = intent.getIntExtra(EVENT_CODE, INVALID_CODE);
    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
        // The password is prefilled only when a saved user name exists, and the cursor is placed
        // after it so typing appends.
        String mobile = SpHelper.getUserName(this);
        if (!TextUtils.isEmpty(mobile)) {
            edtMobile.setText(mobile);
            String password = SpHelper.getPassword(this);
            edtPassword.setText(password);
            edtPassword.setSelection(password.length());
        }
        umShareAPI = UMShareAPI.get(this);
    }

    @Override
    protected void setListener() {
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = edtMobile.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    showToast("要输入帐号哦");
                    return;
                } else if (TextUtils.isEmpty(password)) {
                    showToast("要输入密码哦");
                    return;
                }
                login(mobile, password);
            }
        });
        ivbSeePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's selected state records whether the password is currently shown as
                // plain text, so each click flips both the state and the transformation.
                if (ivbSeePassword.isSelected()) {
                    ivbSeePassword.setSelected(false);
                    edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    ivbSeePassword.setSelected(true);
                    edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                edtPassword.postInvalidate();
                // Changing the transformation method can move the cursor, so the selection is put
                // back at the end of the text.
                Editable content = edtPassword.getText();
                if (content instanceof Spannable) {
                    Selection.setSelection((Spannable) content, content.length());
                }
            }
        });
        tvForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });

        ivWxLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the SDK's WeChat authorization; progress and results come back through
                // infoListener.
                umShareAPI.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.WEIXIN, infoListener);
            }
        });
        ivQQLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showToast("此功能开发中");
            }
        });
    }

    /**
     * Receives the SDK's authorization events. On success it turns the returned user fields into a
     * ThirdAccount and starts the server login; on error or cancel it only clears the loading
     * dialog and shows a toast.
     */
    UMAuthListener infoListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            showLoading("正在拉取授权", true);
        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            dismissLoading();
            // The server type code is "1" for QQ and "2" for WeChat; any other platform leaves it
            // empty.
            String type = "";
            if (platform == SHARE_MEDIA.QQ) {
                type = "1";
            } else if (platform == SHARE_MEDIA.WEIXIN) {
                type = "2";
            }

            if (data == null) {
                showToast("用户基本信息无效");
                return;
            }

            String uid = data.get("uid");
            String nickname = data.get("name");
            String avatar = data.get("iconurl");
            // Only the exact value "男" (male) maps to "1". Any other value, including a missing
            // gender, becomes "2".
            String gender = "男".equals(data.get("gender")) ? "1" : "2";

            ThirdAccount account = new ThirdAccount();
            account.setType(type);
            account.setUid(uid);
            account.setAvatar(avatar);
            account.setNickname(nickname);
            account.setGender(gender);
            thirdpartyLogin(account);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            dismissLoading();
            Toast.makeText(LoginActivity.this, "失败：" + throwable.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            dismissLoading();
            Toast.makeText(LoginActivity.this, "取消授权", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the SDK can complete the authorization round trip and call
        // infoListener.
        umShareAPI.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a loading dialog left open when the user returns from the authorization app
        // without a callback having dismissed it.
        dismissLoading();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the SDK save its own state alongside the activity's.
        umShareAPI.onSaveInstanceState(outState);
    }

    private void login(final String mobile, final String password) {
        showLoading("登录中...", true);

        Map<String, RequestParam> map = new HashMap<>();
        map.put("mobile", new RequestParam(true, mobile));
        map.put("password", new RequestParam(true, password));
        // The signature covers the mobile and password fields, the same values passed to the login
        // call.
        String sign = SignHelper.getSign(map);

        RetrofitUtil.getInstance()
                .create(Api.class)
                .login(mobile, password, sign, null, null, null, null)
                .enqueue(new CallbackAdapter<>(new BusinessCallback<LoginResp>() {
                    @Override
                    public void onSuccess(LoginResp response) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();

                        // The token is stored before any follow-up screen opens, so that screen
                        // already sees the user as logged in.
                        saveUserInfo(response);
                        // 保存账号密码
                        SpHelper.saveUserName(App.getInstance(), mobile);
                        SpHelper.savePassword(App.getInstance(), password);

                        // Posting happens before the target is shown and before finish, so
                        // subscribers learn which action prompted the login.
                        if (eventCode > INVALID_CODE)
                            EventBus.getDefault().post(new EventCode(eventCode));
                        if (targetClass != null)
                            showTarget();
                        finish();
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        showToast(message);
                    }

                    @Override
                    public void onError(Throwable t, String message) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        showToast(message);
                    }
                }));
    }

    /**
     * Identifies the user by the platform uid, sent as openid, together with the platform type.
     * Both values are signed together.
     */
    private void thirdpartyLogin(final ThirdAccount account) {
        showLoading("登录中...", true);

        Map<String, RequestParam> map = new HashMap<>();
        map.put("openid", new RequestParam(true, account.getUid()));
        map.put("type", new RequestParam(true, account.getType()));
        String sign = SignHelper.getSign(map);

        RetrofitUtil.getInstance()
                .create(Api.class)
                .thirdpartyLogin(account.getUid(), account.getType(), sign)
                .enqueue(new CallbackAdapter<>(new BusinessCallback<LoginResp>() {
                    @Override
                    public void onSuccess(LoginResp response) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();

                        saveUserInfo(response);
                        // Success follows the same path as password login, except that no
                        // credentials are saved.
                        if (eventCode > INVALID_CODE)
                            EventBus.getDefault().post(new EventCode(eventCode));
                        if (targetClass != null)
                            showTarget();
                        finish();
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        showToast(message);

                        // A failure response opens BindGuideActivity with the third-party account,
                        // event code and target, so that screen can carry out the same post-login
                        // steps.
                        Intent intent = new Intent(LoginActivity.this, BindGuideActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("third_account", account);
                        bundle.putInt(EVENT_CODE, eventCode);
                        bundle.putSerializable(TARGET_CLASS, targetClass);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable t, String message) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        showToast(message);
                    }
                }));
    }

    private void saveUserInfo(LoginResp response) {
        // Nothing is stored when the response or its data is missing, so the app's current token
        // stays in place.
        if (response == null || response.getData() == null)
            return;

        App.getInstance().setUserToken(response.getData().getToken());
    }

    private void showTarget() {
        Intent intent = new Intent(LoginActivity.this, targetClass);
        // With both flags, if the target is already in the task, the activities above it are
        // cleared and it receives the intent instead of a new copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
