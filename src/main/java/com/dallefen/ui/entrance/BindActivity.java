/*
 * Links a third-party account to an existing phone-and-password account. getExtraParams reads the
 * ThirdAccount, an optional target Activity class and an optional event code from the launching
 * Intent, and processLogic closes the screen if no account arrived. The bind button checks the
 * input and calls login, which sends the credentials together with the third-party uid, type,
 * nickname and avatar through Retrofit. On success the token and login details are saved, the
 * event code is posted on EventBus, and the target screen opens if one was given. The screen then
 * closes.
 */
package com.dallefen.ui.entrance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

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

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class BindActivity extends BaseActivity {

    /**
     * Extra keys that BindGuideActivity also declares with the same strings. A code of zero means
     * nothing is posted after login.
     */
    public static final int INVALID_CODE = 0;
    public static final String EVENT_CODE = "eventCode";
    public static final String TARGET_CLASS = "targetClass";
    public static final String THIRD_ACCOUNT = "third_account";
    private static final String TAG = "BindActivity";
    private ThirdAccount thirdAccount;
    private AppCompatImageView ivBack;
    private ImageButton ivbSeePassword;
    private AppCompatEditText edtPassword;
    private AppCompatEditText edtPhone;
    private Button btnBind;
    /**
     * Stays INVALID_CODE when no extras arrive, which suppresses the EventBus post after login.
     */
    private int eventCode = INVALID_CODE;
    private Class targetClass;
    private Call<LoginResp> loginCall;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_bind;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        edtPhone = findView(R.id.login_phone_edit);
        edtPassword = findView(R.id.login_pass_edit);
        ivbSeePassword = findView(R.id.login_ivSeePassword);
        btnBind = findView(R.id.login_btnLogin);
    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
        // Depends on getExtraParams having filled thirdAccount first. Finishing here closes the
        // screen before the bind button can use a missing account.
        if (thirdAccount == null) {
            Log.e(TAG, "第三方帐号信息为null,关闭此界面");
            finish();
        }
    }

    @Override
    protected void setListener() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivbSeePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state doubles as the show/hide flag: selected shows plain
                // text, unselected masks it.
                if (!ivbSeePassword.isSelected()) {
                    ivbSeePassword.setSelected(true);
                    edtPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    ivbSeePassword.setSelected(false);
                    edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                edtPassword.postInvalidate();
                // Puts the cursor back at the end of the password after the transformation change.
                Editable text = edtPassword.getText();
                if (text instanceof Spannable) {
                    Selection.setSelection((Spannable) text, text.length());
                }

            }
        });

        btnBind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so input of only spaces counts as empty and shows a
                // toast instead of calling login.
                String username = edtPhone.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                if (TextUtils.isEmpty(username)) {
                    showToast("要输入帐号哦");
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast("要输入密码哦");
                    return;
                }

                login(username, password, thirdAccount);
            }
        });
    }

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            thirdAccount = (ThirdAccount) bundle.getSerializable(THIRD_ACCOUNT);
            // The target class and event code come from the same extras as the account. A missing
            // code falls back to INVALID_CODE.
            targetClass = (Class) intent.getSerializableExtra(TARGET_CLASS);
            eventCode = intent.getIntExtra(EVENT_CODE, INVALID_CODE);
        }
    }

    /**
     * Shows a loading dialog and builds the request. Only the mobile and password params go into
     * the sign; uid, type, nickname and avatar are sent alongside it but are not part of it.
     */
    private void login(final String username, final String password, ThirdAccount info) {
        showLoading("登录中...", true);

        String uid = info.getUid();
        String type = info.getType();
        String nickname = info.getNickname();
        String avatar = info.getAvatar();

        Map<String, RequestParam> params = new HashMap<>();
        params.put("mobile", new RequestParam(true, username));
        params.put("password", new RequestParam(true, password));
        String sign = SignHelper.getSign(params);

        Api api = RetrofitUtil.getInstance().create(Api.class);
        // Each callback first returns if the activity is finishing or destroyed, so a late
        // response never touches dismissed views.
        api.login(username, password, sign, uid, type, nickname, avatar).enqueue(new CallbackAdapter<>(new BusinessCallback<LoginResp>() {
            @Override
            public void onSuccess(LoginResp resp) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                saveUserInfo(resp);
                SpHelper.saveUserName(App.getInstance(), username);
                SpHelper.savePassword(App.getInstance(), password);
                // Only positive codes are posted, so the default 0 and any negative code are
                // skipped.
                if (eventCode > INVALID_CODE) {
                    EventBus.getDefault().post(new EventCode(eventCode));
                }
                // Without a target class the screen just closes and returns to whatever lies
                // beneath it.
                if (targetClass != null) {
                    showTarget();
                }
                finish();
            }

            @Override
            public void onFailure(String code, String msg) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(msg);
                isShowLogin(code);
            }

            @Override
            public void onError(Throwable throwable, String msg) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(msg);
            }
        }));
    }

    /**
     * A response with no data leaves the stored token unchanged.
     */
    private void saveUserInfo(LoginResp resp) {
        if (resp == null || resp.getData() == null) {
            return;
        }
        App.getInstance().setUserToken(resp.getData().getToken());
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an instance of the target that is already in the task and
     * drops the screens above it, instead of stacking a new copy.
     */
    private void showTarget() {
        Intent intent = new Intent(this, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
