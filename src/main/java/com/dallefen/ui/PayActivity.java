/*
 * Shows the payment screen for an order passed in the intent, lets the user pick a payment
 * channel, fetches signed payment parameters from the server and hands them to the WeChat SDK.
 * Order fields read in getExtraParams feed both the price label and the request built in
 * getPayInfo. A click on either channel sets payType and a fresh PayResult, and the outcome
 * arrives either as a WxPayResult event or as an Alipay message on the handler; both mark success
 * and call finish. finish always posts a PayResult on the EventBus, building an empty one when
 * none exists. The countdown runnable shares the handler and is removed on pause, destroy and
 * finish.
 */
package com.dallefen.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.PayUtil;
import com.dallefen.R;
import com.dallefen.RequestParam;
import com.dallefen.base.BaseActivity;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.SignHelper;
import com.dallefen.model.AliPayResult;
import com.dallefen.model.OrderInfo;
import com.dallefen.model.PayParam;
import com.dallefen.model.PayResult;
import com.dallefen.model.WxPayResult;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayActivity extends BaseActivity {

    private static String TAG = "callSdkPay";

    /**
     * Intent extra key for the OrderInfo parcelable; without an OrderInfo under this key all order
     * fields stay null.
     */
    public static final String ORDER_INFO_ARG = "orderInfo";

    /**
     * payType stays UNCHOSEN until a channel is clicked, and it is also the default when restoring
     * state.
     */
    private static final int UNCHOSEN = -1;

    private static final int ALIPAY_TYPE = 1;

    private static final int WXPAY_TYPE = 2;

    /**
     * Order fields copied from the OrderInfo extra; all four are sent and signed in getPayInfo,
     * and money is also shown as the price.
     */
    private String orderId;

    private String money;

    private String giftMoney;

    private String gift;

    private ImageButton ivbReturn;

    private TextView tvRemainTime;

    private TextView tvProductName;

    private TextView tvProductPrice;

    private View aliPay;

    private View wxPay;

    private int payType = UNCHOSEN;

    /**
     * Countdown deadline in epoch milliseconds; the countdown runnable does nothing while this is
     * zero or negative.
     */
    private long endTime;

    /**
     * Created by a channel click, marked successful by a payment result, and posted to subscribers
     * in finish.
     */
    private PayResult payResult;

    /**
     * msg.what value that the handler treats as carrying an AliPayResult in msg.obj.
     */
    private static final int ALIPAY_MSG_FLAG = 17;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so
     * countdown ticks and Alipay results both run on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ALIPAY_MSG_FLAG:
                    AliPayResult aliPayResult = (AliPayResult) msg.obj;
                    String rstStatus = aliPayResult.getResultStatus();
                    // Only these two statuses set success; any other status leaves payResult
                    // unchanged, and the activity finishes in every case.
                    if ("9000".equals(rstStatus)) {
                        payResult.setSuccess(true);
                    } else if ("8000".equals(rstStatus)) {
                        payResult.setSuccess(true);
                    }
                    PayActivity.this.finish();
                    break;
            }
        }
    };

    /**
     * Each tick redraws the remaining time and reposts itself one second later until the deadline
     * passes.
     */
    Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            if (endTime > 0L) {
                long now = System.currentTimeMillis();
                long diff = endTime - now;
                if (diff <= 0) {
                    handler.removeCallbacks(this);
                    tvRemainTime.setText("超过有效支付时间，请重新下单");
                    return;
                }
                // Integer division truncates; with diff = 125400 ms, second = 125 and the label
                // shows "02:05".
                long second = diff / 1000;
                String niceTime = getNiceTime(second);
                tvRemainTime.setText(String.format("请在%s内完成支付", niceTime));
                handler.postDelayed(countdownRunnable, 1000L);
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.pay_activity;
    }

    @Override
    protected void initUIComponent() {
        ivbReturn = findViewById(R.id.ivbReturn);
        tvRemainTime = findViewById(R.id.tvRemainTime);
        tvProductName = findViewById(R.id.tvProductName);
        tvProductPrice = findViewById(R.id.tvProductPrice);
        aliPay = findViewById(R.id.aliPayLayout);
        wxPay = findViewById(R.id.wxPayLayout);
    }

    @Override
    protected void processLogic() {
        if (!TextUtils.isEmpty(money)) {
            tvProductPrice.setText(money);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from stacking two tick chains; the time is
        // recomputed from the clock, so pauses cause no drift.
        handler.removeCallbacks(countdownRunnable);
        handler.post(countdownRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(countdownRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(countdownRunnable);
    }

    @Override
    protected void setListener() {
        ivbReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PayActivity.this.finish();
            }
        });

        aliPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = ALIPAY_TYPE;
                // The Alipay click records the type and result but starts no request, only a
                // toast.
                payResult = PayResult.buildAliPay(orderId, App.getInstance().getUserToken());
                showToast("开发中");
            }
        });

        wxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payType = WXPAY_TYPE;
                payResult = PayResult.buildWxPay(orderId, App.getInstance().getUserToken());
                // The WeChat click builds a new result for this order, then fetches the payment
                // parameters.
                getPayInfo();
            }
        });
    }

    @Override
    protected void getExtraParams() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Parcelable orderInfo = intent.getParcelableExtra(ORDER_INFO_ARG);
        // A missing extra or another Parcelable type leaves every order field null.
        if (orderInfo == null || !(orderInfo instanceof OrderInfo)) {
            return;
        }

        OrderInfo orderInfo1 = (OrderInfo) orderInfo;
        orderId = orderInfo1.getOrderId();
        money = orderInfo1.getCashMoney();
        giftMoney = orderInfo1.getGiftMoney();
        gift = orderInfo1.getGift();
    }

    @Override
    protected void handleSavedInstanceState(Bundle savedInstanceState) {
        super.handleSavedInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // Restores the channel and result after recreation so a later WxPayResult event still
        // finds payResult.
        payType = savedInstanceState.getInt("payType", UNCHOSEN);
        payResult = savedInstanceState.getParcelable("payResult");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only set values are written. Restore then falls back to UNCHOSEN and null.
        if (payType != UNCHOSEN) {
            outState.putInt("payType", payType);
        }
        if (payResult != null) {
            outState.putParcelable("payResult", payResult);
        }
    }

    @Override
    public void finish() {
        // Stops the countdown so no tick runs after the activity has gone.
        handler.removeCallbacks(countdownRunnable);
        if (payResult == null) {
            // With no channel chosen, an empty result with a null middle argument is posted so
            // subscribers still hear that the screen closed.
            payResult = new PayResult(orderId, null, App.getInstance().getUserToken());
        }
        EventBus.getDefault().post(payResult);
        super.finish();
    }

    private void getPayInfo() {
        // Both channels stay disabled while a request is in flight to block a second request; each
        // callback re-enables them unless the activity is finishing.
        aliPay.setEnabled(false);
        wxPay.setEnabled(false);
        showLoading("正在加载...", true);
        Map<String, RequestParam> params = new HashMap<>();
        params.put("order_id", new RequestParam(true, orderId));
        params.put("money", new RequestParam(true, money));
        params.put("gift", new RequestParam(true, gift));
        params.put("gift_money", new RequestParam(true, giftMoney));
        String userToken = App.getInstance().getUserToken();
        // The sign covers only the four order params; the user token is sent beside them but is
        // not in the signed map.
        String sign = SignHelper.getSign(params);
        RetrofitUtil.getInstance().create(Api.class)
                .getPayInfo(orderId, money, gift, giftMoney, userToken, sign)
                .enqueue(new CallbackAdapter<PayParam>(new BusinessCallback<PayParam>() {
                    @Override
                    public void onSuccess(PayParam data) {
                        // Responses that arrive after the activity is finishing are dropped
                        // without touching the views.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        aliPay.setEnabled(true);
                        wxPay.setEnabled(true);
                        Log.d(TAG, "" + data);
                        callSdkPay(data);
                    }

                    @Override
                    public void onFailure(String code, String errorMsg) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        showToast(errorMsg);
                        aliPay.setEnabled(true);
                        wxPay.setEnabled(true);
                        isShowLogin(code);
                    }

                    @Override
                    public void onError(Throwable t, String errorMsg) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        dismissLoading();
                        showToast(errorMsg);
                        aliPay.setEnabled(true);
                        wxPay.setEnabled(true);
                    }
                }));
    }

    private void callSdkPay(PayParam sdkParams) {
        // Missing top-level data is reported with a toast on the application context and no SDK
        // call.
        if (sdkParams == null || sdkParams.getData() == null) {
            Log.e(TAG, "支付参数数据为null");
            Toast.makeText(App.getInstance(), "支付参数无效", Toast.LENGTH_LONG).show();
            return;
        }

        // Only the WeChat type reaches an SDK call; for any other type the method returns after
        // the null check.
        if (payType == WXPAY_TYPE) {
            if (sdkParams.getData().getResponse() == null) {
                Log.e(TAG, "微信支付，参数数据为null");
                Toast.makeText(App.getInstance(), "支付参数无效", Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, "正在支付，请稍等...", Toast.LENGTH_LONG).show();
            // The SDK outcome comes back as a WxPayResult event handled in onEventMainThread.
            PayUtil.wxPay(this, sdkParams.getData().getResponse());
        }
    }

    /**
     * Both constants are counts of seconds, used to split the remaining time.
     */
    private static final long C_HOUR = 60 * 60;//秒

    private static final long C_MINUTE = 60;//秒

    /**
     * 获取漂亮格式的剩余时间
     */
    private String getNiceTime(long secondCount) {
        String niceTime;
        if (secondCount <= 0) {
            return "00:00";
        }
        // Under an hour the format is mm:ss, for example 125 gives "02:05"; from one hour up, 3725
        // gives hour 1, minute 2 and 3725 - 3600 - 120 = 5 seconds, so "01时02分05秒".
        long minute = secondCount / C_MINUTE;
        if (minute < 60) {
            niceTime = unitFormat(minute) + ":" + unitFormat(secondCount % C_MINUTE);
        } else {
            long hour = minute / 60;
            minute = minute % 60;
            niceTime = unitFormat(hour) + "时"
                    + unitFormat(minute) + "分"
                    + unitFormat(secondCount - C_HOUR * hour - C_MINUTE * minute) + "秒";
        }
        return niceTime;
    }

    /**
     * Pads 0 to 9 with a leading zero; negatives and values of 10 or more are printed as they are.
     */
    private static String unitFormat(long i) {
        String strUnit;
        if (i >= 0 && i < 10) {
            strUnit = "0" + Long.toString(i);
        } else {
            strUnit = i + "";
        }
        return strUnit;
    }

    /**
     * EventBus delivers this on the main thread, so it may touch views and finish the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WxPayResult result) {
        // payResult is set by the WeChat click before wxPay can run. Calling finish() here posts
        // it with the SDK outcome.
        payResult.setSuccess(result.isSuccess);
        finish();
    }

}
