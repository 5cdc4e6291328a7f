/*
 * Drives the password-reset screen: the user asks for an SMS code for a phone number, then submits
 * that number, the code and a new password twice. Button clicks validate the input before calling
 * getCode or resetPassword, which build a signed parameter map and send an asynchronous request
 * through the Api service. A single main-thread handler runs countdownRunnable, which shares the
 * seconds counter and keeps the code button disabled while it ticks. Server callbacks check that
 * the activity is still alive before touching views, and onDestroy removes the countdown so it
 * stops reposting itself.
 */
package com.dallefen.ui.entrance;

import android.os.Handler;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;

import com.dallefen.Api;
import com.dallefen.R;
import com.dallefen.RequestParam;
import com.dallefen.base.BaseActivity;
import com.dallefen.base.widget.OnMultiClickListener;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.CommonUtil;
import com.dallefen.common.util.PasswordUtil;
import com.dallefen.common.util.SignHelper;
import com.dallefen.model.base.BaseResponse;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordActivity extends BaseActivity {
    private AppCompatImageView ivBack;
    private AppCompatEditText edtPhone;
    private AppCompatEditText edtCode;
    private AppCompatEditText edtPassword;
    private AppCompatEditText edtPasswordVerify;
    private AppCompatButton btnGetCode;
    private AppCompatButton btnModify;

    /**
     * Created with the activity, so it posts to the main thread. Both the countdown and the
     * delayed finish after a successful reset go through it, which lets the button label be
     * changed directly.
     */
    private Handler handler = new Handler();
    /**
     * Seconds left before the code button can be used again. countdownRunnable decrements it, and
     * the code button's click handler resets it to 60 for each new attempt.
     */
    private int seconds = 60; // 倒计时60秒

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        edtPhone = findView(R.id.forget_password_edtPhone);
        edtCode = findView(R.id.forget_password_edtCode);
        edtPassword = findView(R.id.forget_password_edtPassword);
        edtPasswordVerify = findView(R.id.forget_password_edtPasswordVerify);
        btnGetCode = findView(R.id.forget_password_btnGetCode);
        btnModify = findView(R.id.forget_password_btnModify);
    }

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected void processLogic() {
        StatusBarLightMode(this);
    }

    @Override
    protected void setListener() {
        // 返回
        ivBack.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                finish();
            }
        });
        // 获取验证码
        btnGetCode.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                // Reset before validation, so a click that fails the phone checks still restores
                // the full 60 seconds for the next attempt.
                seconds = 60;

                String phone = edtPhone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    showToast("请输入手机号");
                    return;
                }
                if (!CommonUtil.isPhoneNumber(phone)) {
                    showToast("手机号码不正确");
                    return;
                }

                // Both checks passed: the phone number is non-empty and matches CommonUtil's
                // format, so the request can be sent.
                getCode(phone);
            }
        });


        btnModify.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                String phone = edtPhone.getText().toString().trim();
                String password = edtPassword.getText().toString().trim();
                String passwordVerify = edtPasswordVerify.getText().toString().trim();
                String code = edtCode.getText().toString().trim();

                // Checks run in this order and stop at the first failure: phone present, phone
                // format, code, password, confirmation, length, match. The values are trimmed
                // first, so "  abc12 " is checked as "abc12" and fails the six-character minimum.
                if (TextUtils.isEmpty(phone)) {
                    showToast("请输入手机号码");
                    return;
                }
                if (!CommonUtil.isPhoneNumber(phone)) {
                    showToast("手机号码不正确");
                    return;
                }
                if(TextUtils.isEmpty(code)){
                    showToast("请输验证码");
                    return;
                }

                if (TextUtils.isEmpty(password)) {
                    showToast("请输入密码");
                    return;
                }
                if (TextUtils.isEmpty(passwordVerify)) {
                    showToast("请确认密码");
                    return;
                }
                if (password.length() < 6) {
                    showToast("密码不能小于6位");
                    return;
                }
                if (!PasswordUtil.passwordIsMatch(password, passwordVerify)) {
                    showLongToast("两次密码输入不一致");
                    return;
                }

                resetPassword(phone, password, code);
            }
        });
    }

    private void getCode(String phone) {
        // Disabling the button here blocks a second request. It comes back only through the
        // failure or error callbacks or when the countdown reaches zero.
        btnGetCode.setEnabled(false);
        showLoading("获取中...", true);

        Map<String, RequestParam> map = new HashMap<>();
        map.put("mobile", new RequestParam(true, phone));
        // The signature covers only the mobile field, matching the single value sent alongside it.
        String sign = SignHelper.getSign(map);

        RetrofitUtil.getInstance()
                .create(Api.class)
                .getResetPwdCode(phone, sign)
                .enqueue(new CallbackAdapter<>(new BusinessCallback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        // The response can arrive after the user has left the screen. Returning
                        // early avoids dismissing dialogs or toasting on a finished activity.
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        showToast("请注意查收短信");

                    }

                    @Override
                    public void onFailure(String code, String message) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        // A failed request cancels the countdown that was already started below,
                        // so the button is usable again at once instead of after 60 seconds.
                        handler.removeCallbacks(countdownRunnable);
                        btnGetCode.setEnabled(true);
                        btnGetCode.setText("重新获取");
                        showToast(message);
                        isShowLogin(code);
                    }

                    @Override
                    public void onError(Throwable t, String message) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        handler.removeCallbacks(countdownRunnable);
                        btnGetCode.setEnabled(true);
                        btnGetCode.setText("重新获取");
                        showToast(message);
                    }
                }));

        // Runs right after the request is queued and does not wait for a reply, so the first tick
        // comes one second after the click. A failure callback then cancels it.
        handler.postDelayed(countdownRunnable, 1000);
    }

    private void resetPassword(String phone, String password, String code) {
        showLoading("正在操作...", true);
        btnModify.setEnabled(false);

        Map<String, RequestParam> map = new HashMap<>();
        map.put("mobile", new RequestParam(true, phone));
        map.put("password", new RequestParam(true, password));
        map.put("captcha_code", new RequestParam(true, code));
        // The signature is built from the same three values that are passed to resetPassword,
        // under the keys mobile, password and captcha_code.
        String sign = SignHelper.getSign(map);

        RetrofitUtil.getInstance()
                .create(Api.class)
                .resetPassword(phone, password, code, sign)
                .enqueue(new CallbackAdapter<>(new BusinessCallback<BaseResponse>() {
                    @Override
                    public void onSuccess(BaseResponse response) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        showToast("修改成功");

                        // The reset is done, so the code countdown is stopped. Finishing is
                        // delayed by one second so the success toast stays visible before the
                        // screen closes.
                        handler.removeCallbacks(countdownRunnable);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The user may leave within that second. Checking again avoids
                                // calling finish on an activity that is already closing.
                                if(isFinishing() || isDestroyed()){
                                    return;
                                }

                                finish();
                            }
                        }, 1000);
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        showToast(message);
                        btnModify.setEnabled(true);
                        isShowLogin(code);
                    }

                    @Override
                    public void onError(Throwable t, String message) {
                        if(isFinishing() || isDestroyed()){
                            return;
                        }

                        dismissLoading();
                        showToast(message);
                        btnModify.setEnabled(true);
                    }
                }));
    }

    /**
     * Each run shows the remaining seconds and reposts itself one second later. Starting from 60,
     * the first run shows 59 and the sixtieth shows 0; the sixty-first finds seconds at 0,
     * restores the "get again" label and enables the button.
     */
    Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (seconds > 0) {
                --seconds;
                btnGetCode.setText(String.valueOf(seconds)+"秒后重试");
                handler.postDelayed(this, 1000);
            } else {
                btnGetCode.setText("重新获取");
                btnGetCode.setEnabled(true);
                // The repost was skipped in the else branch, so this only clears any copy of the
                // runnable that is still queued.
                handler.removeCallbacks(countdownRunnable);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Without this, the runnable would keep reposting itself and updating the button after the
        // activity is gone.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }
}
