/*
 * Lets a user sign up with a phone number, an SMS code and a password, and can link a third-party
 * account passed in by the launching intent. The overridden hooks supply the layout, views and
 * listeners, and getExtraParams reads the optional third account, target screen and event code
 * that the register success path uses later. Tapping the code button checks the phone, sends the
 * code request and starts a once-a-second countdown on the handler that keeps the button locked; a
 * failed request or onDestroy cancels it. Tapping register checks every field in order, then
 * register sends them and, on success, stores the token and credentials, may post an event, opens
 * the target or home screen and finishes.
 */
package com.dallefen.ui.entrance;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.R;
import com.dallefen.RequestParam;
import com.dallefen.SpHelper;
import com.dallefen.base.BaseActivity;
import com.dallefen.base.widget.OnMultiClickListener;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.CommonUtil;
import com.dallefen.common.util.PasswordUtil;
import com.dallefen.common.util.SignHelper;
import com.dallefen.model.EventCode;
import com.dallefen.model.ThirdAccount;
import com.dallefen.model.base.BaseResponse;
import com.dallefen.model.resp.RegisterResp;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.mine.OrderInfoActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class RegisterActivity extends BaseActivity {

    /**
     * Extra keys read in getExtraParams, so a caller launching this screen must use the same keys;
     * THIRD_ACCOUNT must hold a serializable ThirdAccount and TARGET_CLASS a Class.
     */
    public static final String THIRD_ACCOUNT = "third_account";
    public static final String TARGET_CLASS = "targetClass";
    public static final String EVENT_CODE = "eventCode";
    /**
     * Default and "no event" value for eventCode; register posts an event only when eventCode is
     * strictly greater than this, so zero or negative codes are ignored.
     */
    public static final int INVALID_CODE = 0;
    private AppCompatImageView ivBack;
    private AppCompatEditText edtPhone;
    private AppCompatEditText edtPassword;
    private AppCompatEditText edtCode;
    private AppCompatEditText edtConfirmPassword;
    private AppCompatButton btnGetCode;
    private AppCompatButton btnRegister;
    private AppCompatTextView tvUserAgreement;
    /**
     * Built with no Looper argument while the activity is constructed on the main thread, so the
     * countdown runs there and can change the button directly.
     */
    private Handler handler = new Handler();
    /**
     * Seconds left before another code can be requested; set to 60 on each request and decremented
     * by countdownRunnable.
     */
    private int seconds = 60;
    /**
     * Stays null, like targetClass, and eventCode stays INVALID_CODE when the launching intent
     * carries no extras.
     */
    private ThirdAccount thirdAccount;
    private Class targetClass;
    private int eventCode = INVALID_CODE;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        edtPhone = findView(R.id.register_edtPhone);
        edtPassword = findView(R.id.register_edtPassword);
        edtConfirmPassword = findView(R.id.register_edtPasswordVerify);
        edtCode = findView(R.id.register_edtCode);
        btnGetCode = findView(R.id.register_btnGetCode);
        btnRegister = findView(R.id.btnRegister);
        tvUserAgreement = findView(R.id.tvUserAgreement);
        // Renders the agreement line as two colored spans; the whole text view opens the agreement
        // page through showOrder.
        tvUserAgreement.setText(Html.fromHtml("<font color=\"#333333\">注册即同意</font> <font color=\"#FA8334\">《用户使用协议》</font>"));
    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
    }

    @Override
    protected void setListener() {
        ivBack.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                finish();
            }
        });
        btnRegister.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Each field is trimmed first, so input made only of spaces counts as empty and
                // surrounding spaces never reach the server.
                String mobile = edtPhone.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                String confirmPassword = edtConfirmPassword.getText().toString().trim();
                String captchaCode = edtCode.getText().toString().trim();
                // Checks stop at the first failure, so one toast shows at a time, in this order:
                // phone present, phone format, code, password, confirmation, length, match.
                if (TextUtils.isEmpty(mobile)) {
                    showToast("请输入手机号码");
                    return;
                }
                if (!CommonUtil.isPhoneNumber(mobile)) {
                    showToast("手机号码不正确");
                    return;
                }
                if (TextUtils.isEmpty(captchaCode)) {
                    showToast("请输验证码");
                    return;
                }
                if (TextUtils.isEmpty(password)) {
                    showToast("请输入密码");
                    return;
                }
                if (TextUtils.isEmpty(confirmPassword)) {
                    showToast("请确认密码");
                    return;
                }
                // Length is measured after trimming, so for example "12345 " becomes five
                // characters and is rejected.
                if (password.length() < 6) {
                    showToast("密码不能小于6位");
                    return;
                }
                if (!PasswordUtil.passwordIsMatch(password, confirmPassword)) {
                    showLongToast("两次密码输入不一致");
                    return;
                }
                register(mobile, password, captchaCode, thirdAccount);
            }
        });
        btnGetCode.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // Reset before the checks so every new request counts down from 60, even after a
                // countdown that a failure cancelled midway.
                seconds = 60;
                String mobile = edtPhone.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    showToast("请输入手机号码");
                    return;
                }
                if (!CommonUtil.isPhoneNumber(mobile)) {
                    showToast("手机号码不正确");
                    return;
                }
                getCode(mobile);
            }
        });
        tvUserAgreement.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                showOrder();
            }
        });
    }

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // If the intent has no extras bundle at all, none of the three fields is read;
            // eventCode falls back to INVALID_CODE when only its key is absent.
            thirdAccount = (ThirdAccount) extras.getSerializable(THIRD_ACCOUNT);
            targetClass = (Class) intent.getSerializableExtra(TARGET_CLASS);
            eventCode = intent.getIntExtra(EVENT_CODE, INVALID_CODE);
        }
    }

    private void getCode(String mobile) {
        // Disabled up front so further taps cannot send another request; only a failure callback
        // or the end of the countdown enables it again.
        btnGetCode.setEnabled(false);
        showLoading("获取中...", true);
        Map<String, RequestParam> paramsMap = new HashMap<>();
        paramsMap.put("mobile", new RequestParam(true, mobile));
        // The sign is computed over the request parameters, here only the mobile number.
        String sign = SignHelper.getSign(paramsMap);
        RetrofitUtil.getInstance()
                .create(Api.class)
                .getRegisterCode(mobile, sign)
                .enqueue(new CallbackAdapter<>(new BusinessCallback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse baseResp) {
                        // Skips UI work if the activity is already closing; success leaves the
                        // button disabled so the running countdown decides when it comes back.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        showToast("请注意查收短信");
                    }

                    @Override
                    public void onFailure(String errorCode, String message) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        // Cancelling the pending countdown and restoring the button lets the user
                        // retry at once instead of waiting out the 60 seconds.
                        handler.removeCallbacks(countdownRunnable);
                        btnGetCode.setEnabled(true);
                        btnGetCode.setText("重新获取");
                        showToast(message);
                    }

                    @Override
                    public void onError(Throwable t, String message) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        handler.removeCallbacks(countdownRunnable);
                        btnGetCode.setEnabled(true);
                        btnGetCode.setText("重新获取");
                        showToast(message);
                    }
                }));
        // Scheduled right after the request is queued and independent of its result; the first
        // tick comes one second later.
        handler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Ticks once per second: starting at 60 the first run shows 59, the sixtieth shows 0 and posts
     * once more, and that next run finds 0, enables the button and stops posting, so the lock
     * lasts about 61 seconds.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (seconds > 0) {
                seconds--;
                btnGetCode.setText(String.valueOf(seconds) + "秒后重试");
                handler.postDelayed(this, 1000);
            } else {
                btnGetCode.setText("重新获取");
                btnGetCode.setEnabled(true);
                handler.removeCallbacks(this);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes pending ticks so the runnable cannot touch the views of a destroyed activity.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    private void register(String mobile, String password, String captchaCode, ThirdAccount account) {
        showLoading("正在注册...", false);
        Map<String, RequestParam> paramsMap = new HashMap<>();
        paramsMap.put("mobile", new RequestParam(true, mobile));
        paramsMap.put("password", new RequestParam(true, password));
        paramsMap.put("captcha_code", new RequestParam(true, captchaCode));
        // The third-account fields stay null when no account was passed in, which registers a
        // plain phone account.
        String type = null, uid = null, nickName = null, avatar = null;
        if (account != null) {
            type = account.getType();
            uid = account.getUid();
            nickName = account.getNickname();
            avatar = account.getAvatar();
        }
        // The sign map holds only mobile, password and captcha code; the third-account values are
        // sent to the API but not included in the map.
        String sign = SignHelper.getSign(paramsMap);
        RetrofitUtil.getInstance()
                .create(Api.class)
                .register(mobile, password, captchaCode, type, uid, nickName, avatar, sign)
                .enqueue(new CallbackAdapter<>(new BusinessCallback<RegisterResp>() {
                    @Override
                    public void onSuccess(RegisterResp regResp) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        // A success response without data only dismisses the loading dialog and
                        // leaves the user on this screen with no message.
                        if (regResp == null || regResp.getData() == null) {
                            return;
                        }
                        App.getInstance().setUserToken(regResp.getData().getToken());
                        saveUserInfo(regResp.getData().getToken());
                        // The typed mobile number and password are kept in preferences after the
                        // token is set.
                        SpHelper.saveUserName(App.getInstance(), mobile);
                        SpHelper.savePassword(App.getInstance(), password);
                        // The event is posted before any navigation, so screens already listening
                        // can react while this one is still open.
                        if (eventCode > INVALID_CODE) {
                            EventBus.getDefault().post(new EventCode(eventCode));
                        }
                        // A caller-supplied target wins over the home screen; in both cases
                        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of that activity
                        // in the task and clears the activities above it.
                        if (targetClass != null) {
                            showTarget();
                        } else {
                            Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        // Runs in both branches, so the registration screen always closes after a
                        // successful registration with data.
                        finish();
                    }

                    @Override
                    public void onFailure(String errorCode, String message) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        showToast(message);
                    }

                    @Override
                    public void onError(Throwable t, String message) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        showToast(message);
                    }
                }));
    }

    /**
     * Stores the token only when it is neither null nor empty.
     */
    private void saveUserInfo(String token) {
        if (!TextUtils.isEmpty(token)) {
            App.getInstance().setUserToken(token);
        }
    }

    /**
     * Needs targetClass to be non-null; the register success path checks that before calling.
     */
    private void showTarget() {
        Intent intent = new Intent(this, targetClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Opens the user agreement in OrderInfoActivity with the page address under
     * OrderInfoActivity.URL and a title extra; without CLEAR_TOP, this screen stays beneath it and
     * keeps its input.
     */
    private void showOrder() {
        Intent intent = new Intent(this, OrderInfoActivity.class);
        intent.putExtra(OrderInfoActivity.URL, "https://www.company.example/default/protocol");
        intent.putExtra("title", "用户协议");
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

}
