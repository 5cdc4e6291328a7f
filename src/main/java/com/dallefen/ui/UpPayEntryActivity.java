/*
 * Starts a UnionPay payment for the transaction number passed in the launching intent and reports
 * how it ended. The extras supply tn, orderId and seType, which are also saved and restored across
 * recreation. processLogic then picks the SE or the standard payment call. onActivityResult sends
 * a successful, parseable result_data to the server for signature checking through verify, and
 * every other path posts a failure. Each outcome finishes the activity and posts a sticky
 * UpPlayResult on EventBus carrying isSuccess and orderId.
 */
package com.dallefen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.base.BaseActivity;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.JsonUtil;
import com.dallefen.model.UpPlayResult;
import com.dallefen.model.base.BaseResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.unionpay.UPPayAssistEx;

import org.greenrobot.eventbus.EventBus;

public class UpPayEntryActivity extends BaseActivity {
    public static final String TN = "tn";
    public static final String ORDER_ID = "orderId";
    public static final String SE_PAY = "sePay";

    /**
     * A seType equal to this value is handled like a missing one, so the standard startPay is
     * used.
     */
    private static final String UNKNOWN_SE_PAY = "0";

    private String tn;
    private String orderId;
    private String seType;

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets later getIntent calls see the new extras, and the
        // payment is then restarted with them.
        setIntent(intent);
        if (null != intent){
            tn = intent.getStringExtra(TN);
            orderId = intent.getStringExtra(ORDER_ID);
            seType = intent.getStringExtra(SE_PAY);
        }

        processLogic();
    }

    @Override
    protected void initUIComponent() {

    }

    @Override
    protected void setListener() {

    }

    @Override
    protected void processLogic() {
        // Example: seType "02" leads to startSEPay, while null, "" or "0" lead to startPay.
        if (!TextUtils.isEmpty(seType) && !UNKNOWN_SE_PAY.equalsIgnoreCase(seType)) {
            UPPayAssistEx.startSEPay(this, null, null, tn,"00", seType);
        } else {
            UPPayAssistEx.startPay(this, null, null, tn, "00");
        }
    }

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        if (null != intent){
            tn = intent.getStringExtra(TN);
            orderId = intent.getStringExtra(ORDER_ID);
            seType = intent.getStringExtra(SE_PAY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These fields are kept so a recreated activity can still post the right orderId once the
        // payment result arrives.
        outState.putString(TN, tn);
        outState.putString(ORDER_ID, orderId);
        outState.putString(SE_PAY, seType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            tn = savedInstanceState.getString(TN);
            orderId = savedInstanceState.getString(ORDER_ID);
            seType = savedInstanceState.getString(SE_PAY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing result intent or missing extras counts as a failure.
        if (data != null && data.getExtras() != null){
            String payResult = data.getExtras().getString("pay_result");
            // The match ignores case, and a null pay_result fails it.
            if ("success".equalsIgnoreCase(payResult)) {
                // 支付成功，交由服务端验签
                if (data.hasExtra("result_data")) {
                    UpPlayResult result = JsonUtil.json2Java(data.getExtras().getString("result_data"), new TypeReference<UpPlayResult>() {
                    });
                    // If result_data cannot be parsed, a failure is posted.
                    if (result != null){
                        verify(result.data, result.sign);
                    } else {
                        postMsg(false);
                    }
                } else {
                    postMsg(false);
                }
            } else {
                // 失败、取消及其他结果
                postMsg(false);
            }
        } else {
            postMsg(false);
        }
    }

    private void postMsg(boolean success) {
        // The activity finishes before posting, and postSticky keeps the result for subscribers
        // that register afterwards.
        finish();
        UpPlayResult result = new UpPlayResult();
        result.isSuccess = success;
        result.orderId = orderId;
        EventBus.getDefault().postSticky(result);
    }

    private void verify(String data,String sign) {
        showLoading("查询支付结果", false);
        String userToken = App.getInstance().getUserToken();
        Api api = RetrofitUtil.getInstance().create(Api.class);
        // Only a business-level success from the server's signature check posts true, and the
        // order of arguments is sign, token, then data.
        api.upPayValidate(sign, userToken, data).enqueue(new CallbackAdapter<>(new BusinessCallback() {
                @Override
                public void onSuccess(BaseResponse result) {
                    // If the activity is already finishing, nothing is posted, so no result event
                    // is sent for this payment.
                    if (isFinishing()){
                        return;
                    }
                    dismissLoading();
                    postMsg(true);
                }

                @Override
                public void onFailure(String message, String code) {
                    // A rejected validation counts as a failed payment even though the payment
                    // screen reported success.
                    if (isFinishing()){
                        return;
                    }
                    postMsg(false);
                }

                @Override
                public void onError(Throwable t, String message) {
                    // Network or parsing errors during validation are also reported as a failed
                    // payment.
                    if (isFinishing()){
                        return;
                    }
                    postMsg(false);
                }
            }));
    }
}
