/*
 * Replaces the account's phone number in two steps: first it requests an SMS code for the new
 * number, then it submits the number together with that code. getCode disables the code button and
 * starts a countdown on a main-thread Handler, which re-enables the button when it ends; a failed
 * request stops the countdown early. On success, resetPhone records the number in newPhone and
 * closes the screen after one second. The finish override always returns RESULT_OK with newPhone
 * as an extra, so the caller reads a null extra when no change succeeded.
 */
package com.dallefen.ui.mine;

import android.content.Intent;
import android.os.Handler;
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
import com.dallefen.base.widget.OnMultiClickListener;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.CommonUtil;
import com.dallefen.common.util.SignHelper;
import com.dallefen.model.base.BaseResponse;
import com.dallefen.ui.HomeActivity;
import com.dallefen.ui.entrance.LoginActivity;

import java.util.HashMap;

public class ChangePhoneActivity extends BaseActivity {
    /**
     * Result extra key under which finish returns the new number.
     */
    public static final String CONTENT_STRING_EXTRA = "content";

    private AppCompatImageView ivBack;
    private AppCompatEditText edtPhone;
    private AppCompatEditText edtCode;
    private AppCompatButton btnGetCode;
    private AppCompatButton btnOk;
    /**
     * Set only after the server confirms the change; it stays null otherwise.
     */
    private String newPhone;
    private Handler handler = new Handler();
    /**
     * Seconds left on the countdown. It is reset to 60 on each tap of the code button, before
     * validation runs.
     */
    private int seconds = 60;
    /**
     * Each run is one tick. Starting from 60, the first run shows 59 and reposts itself; the
     * sixtieth run shows 0 and reposts once more; the next run finds 0, restores the text and
     * enables the button. Because the first run comes one second after the request, the button
     * comes back about 61 seconds after the tap.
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
                // This branch does not repost, so removing callbacks here only clears any stray
                // pending post of this runnable.
                handler.removeCallbacks(this);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Drops pending ticks so the runnable never touches the button after the activity is
        // destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_phone;
    }

    @Override
    protected void initUIComponent() {
        ivBack = findView(R.id.ivBack);
        edtPhone = findView(R.id.edtPhone);
        edtCode = findView(R.id.edtCode);
        btnGetCode = findView(R.id.btnGetCode);
        btnOk = findView(R.id.btnOk);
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
        btnGetCode.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The button is disabled while a countdown runs, so a tap only arrives when it is
                // idle, and this reset makes each new countdown start from 60.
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
                getCode(phone);
            }
        });
        btnOk.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View v) {
                // The phone number is validated again because it may have been edited after the
                // code was requested; whatever number is in the field now is submitted with the
                // code.
                String phone = edtPhone.getText().toString().trim();
                String code = edtCode.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    showToast("请输入手机号码");
                    return;
                }
                if (!CommonUtil.isPhoneNumber(phone)) {
                    showToast("手机号码不正确");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    showToast("请输验证码");
                    return;
                }

                resetPhone(phone, code);

            }
        });
    }

    /**
     * The back icon, the delayed close after success and showLogin all pass through here, so the
     * result code is always RESULT_OK and only the extra tells the caller whether the number
     * changed.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putExtra(CONTENT_STRING_EXTRA, newPhone);
        setResult(RESULT_OK, data);
        super.finish();
    }

    private void getCode(String phoneNumber) {
        // Disabling the button before the request means repeated taps cannot start a second
        // request.
        btnGetCode.setEnabled(false);
        showLoading("获取中...", true);
        // Here both the mobile number and the token are signed, and the token is also sent as its
        // own argument.
        RetrofitUtil.getInstance().create(Api.class).getCodeForChangePhone(phoneNumber, SignHelper.getSign(new HashMap<String, RequestParam>() {{
            put("mobile", new RequestParam(true, phoneNumber));
            put("token", new RequestParam(true, App.getInstance().getUserToken()));
        }}), App.getInstance().getUserToken()).enqueue(new CallbackAdapter<BaseResponse>(new BusinessCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast("请注意查收短信");
            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                // On failure the countdown stops and the button is restored at once, so the user
                // can retry without waiting.
                handler.removeCallbacks(countdownRunnable);
                btnGetCode.setEnabled(true);
                btnGetCode.setText("重新获取");
                showToast(errorMessage);
                isShowLogin(errorCode);
            }

            @Override
            public void onError(Throwable e, String errorMessage) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                handler.removeCallbacks(countdownRunnable);
                btnGetCode.setEnabled(true);
                btnGetCode.setText("重新获取");
                showToast(errorMessage);

            }
        }));
        // The countdown starts right after the request is enqueued rather than on success, so the
        // first tick comes one second after the tap whatever the response is.
        handler.postDelayed(countdownRunnable, 1000);

    }

    private void resetPhone(final String phone, String code) {
        showLoading("正在操作...", true);
        // Re-enabled on failure or error; after success it stays disabled until the screen closes.
        btnOk.setEnabled(false);
        RetrofitUtil.getInstance().create(Api.class).changePhone(phone, code, SignHelper.getSign(
                new HashMap<String, RequestParam>() {{
                    put("mobile", new RequestParam(true, phone));
                    put("captcha_code", new RequestParam(true, code));
                }}

        ), App.getInstance().getUserToken()).enqueue(new CallbackAdapter<BaseResponse>(new BusinessCallback<BaseResponse>() {
            @Override
            public void onSuccess(BaseResponse response) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Stored before finish runs, so the result carries the new number.
                ChangePhoneActivity.this.newPhone = phone;
                dismissLoading();
                showToast("修改成功");
                // Stops the countdown so it does not keep ticking during the one-second close
                // delay.
                handler.removeCallbacks(countdownRunnable);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // The guard above skips this call if the user has already left during the
                        // delay.
                        finish();
                    }
                }, 1000);

            }

            @Override
            public void onFailure(String errorCode, String errorMessage) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(errorMessage);
                btnOk.setEnabled(true);
                isShowLogin(errorCode);
            }

            @Override
            public void onError(Throwable e, String errorMessage) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                dismissLoading();
                showToast(errorMessage);
                btnOk.setEnabled(true);

            }
        }));
    }


    /**
     * Same relaunch into login as a fresh task with HomeActivity as the target, after which this
     * screen closes.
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
