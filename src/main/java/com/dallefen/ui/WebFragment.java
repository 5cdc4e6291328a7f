/*
 * Hosts a JsBridge web view that loads a page URL with source, token and extra query arguments
 * appended, and answers native calls from the page: login, payment, closing the screen, opening a
 * product page, sharing and an open-url event. A payment starts in payOrderNative, which keeps the
 * page's callback under the order id, fetches pay parameters from the server and hands them to
 * PayUtil.wxPay. The outcome comes back as a WxPayResult EventBus event or a handler message, and
 * sendCallback answers the stored callback and clears the pending order. File-picker requests from
 * the page go through a system chooser and are answered in onActivityResult. The URL, arguments
 * and pending payment state are saved in and restored from the instance bundle.
 */
package com.dallefen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dallefen.Api;
import com.dallefen.App;
import com.dallefen.PayUtil;
import com.dallefen.R;
import com.dallefen.RequestParam;
import com.dallefen.base.BaseFragment;
import com.dallefen.common.BusinessCallback;
import com.dallefen.common.CallbackAdapter;
import com.dallefen.common.http.RetrofitUtil;
import com.dallefen.common.util.CommonUtil;
import com.dallefen.common.util.JsonUtil;
import com.dallefen.common.util.SignHelper;
import com.dallefen.model.AliPayResult;
import com.dallefen.model.EventCode;
import com.dallefen.model.OrderInfo;
import com.dallefen.model.PayParam;
import com.dallefen.model.PayResult;
import com.dallefen.model.ShareModel;
import com.dallefen.model.Url;
import com.dallefen.model.WxPayResult;
import com.dallefen.ui.entrance.LoginActivity;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.fasterxml.jackson.core.type.TypeReference;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The host activity can add its own bridge handlers by implementing RegJsFunction; webView is
 * protected so subclasses can reach it.
 */
public class WebFragment extends BaseFragment {
    /**
     * Keys for the URL and extra query arguments, reused as keys in the saved instance state.
     */
    public static final String URL = "url";
    public static final String QUERY_ARGS = "query_args";

    private static final String TAG = "WebView";

    /**
     * Overlay shown while page progress is below 100 and hidden at 100.
     */
    private View loading;

    protected BridgeWebView webView;
    private String url;
    /**
     * 访问url时拼接的参数
     */
    private String queryArgs;

    /**
     * Set only when the attached context implements RegJsFunction, cleared in onDetach.
     */
    private RegJsFunction regJsFunction;
    // 页面只在第一次onResume时加载，之后由setUrl加载，返回时保留页面状态
    private boolean loaded;

    /**
     * Pending chooser callbacks from the older single-Uri API and the newer Uri-array API; each is
     * answered once in onActivityResult and then nulled.
     */
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFiles;

    private static final int CHOOSE_FILE_REQUEST_CODE = 1;
    private static final int UNCHOSEN = -1;

    private static final int ALIPAY_MSG_FLAG = 17;
    // 支付类型
    private static final int ALIPAY_TYPE = 1;
    private static final int WXPAY_TYPE = 2;
    /**
     * Maps an order id to the page's callback for that payment; an entry is removed as soon as
     * sendCallback answers it.
     */
    private Map<String, CallBackFunction> callBackFunctionMap = new ConcurrentHashMap<>();
    /**
     * getPayInfo sets this to WXPAY_TYPE, and callSdkPay only acts in the WXPAY_TYPE branch.
     */
    private int payType = UNCHOSEN;
    /**
     * Runs on the looper of the thread that creates the fragment. For an ALIPAY_MSG_FLAG message,
     * status "9000" and "8000" both count as success and any other status as failure; for any
     * message it then answers the page through sendCallback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ALIPAY_MSG_FLAG) {
                AliPayResult alipayResult = (AliPayResult) msg.obj;
                String resultStatus = alipayResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    payResult.setSuccess(true);
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    payResult.setSuccess(true);
                } else {
                    // 其他值就可以判断为支付失败
                    payResult.setSuccess(false);
                }
            }
            // When no result is pending, a default result is built from orderInfo, so orderInfo
            // must be set in that case.
            if(payResult == null) {
                payResult = new PayResult(orderInfo.getOrderId(), null, App.getInstance().getUserToken());
            }
            sendCallback(payResult);
        }
    };
    private PayResult payResult;
    private OrderInfo orderInfo;
    /**
     * Looks up the page callback by the result's order id, sends the result as JSON and removes
     * the entry. For example, an order "A" stored by payOrderNative gets exactly one answer.
     * payResult and orderInfo are cleared even when no callback is found, which ends the pending
     * payment either way.
     */
    private void sendCallback(PayResult payResult) {
        CallBackFunction function = null;
        if(callBackFunctionMap != null && payResult != null && payResult.getOrderId() != null) {
            function = callBackFunctionMap.get(payResult.getOrderId());
        }
        if (function != null) {
            function.onCallBack(JsonUtil.java2Json(payResult));
            callBackFunctionMap.remove(payResult.getOrderId());
        }
        this.payResult = null;
        this.orderInfo = null;
    }

    /**
     * Delivered on the main thread. Events that arrive with no pending payment are ignored,
     * because payResult and orderInfo are only set while a payOrderNative request is in flight.
     * The result is rebuilt from orderInfo and given the event's success flag.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventWxPay(WxPayResult wxPayResult) {
        if(payResult == null || orderInfo == null) {
            return;
        }
        payResult = PayResult.buildWxPay(orderInfo.getOrderId(), App.getInstance().getUserToken());
        payResult.setSuccess(wxPayResult.isSuccess);
        sendCallback(payResult);
    }

    /**
     * Opens a system chooser limited to images; the pick is returned to onActivityResult under
     * CHOOSE_FILE_REQUEST_CODE.
     */
    private void openFileChooseProcess() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "选择头像"), CHOOSE_FILE_REQUEST_CODE);
    }

    @Override
    protected void initUIComponent() {
        webView = findView(R.id.main_webView);
        loading = findView(R.id.loading);
    }

    /**
     * Restores the URL, arguments and pending payment so that a payment result arriving after the
     * fragment is recreated can still reach sendCallback.
     */
    @Override
    protected void handleSavedInstanceState(Bundle savedInstanceState) {
        super.handleSavedInstanceState(savedInstanceState);
        if(savedInstanceState != null) {
            url = savedInstanceState.getString(URL, "");
            queryArgs = savedInstanceState.getString(QUERY_ARGS, "");
            payType= savedInstanceState.getInt("payType", UNCHOSEN);
            payResult = savedInstanceState.getParcelable("payResult");
            orderInfo = savedInstanceState.getParcelable("orderInfo");
        }
    }

    /**
     * Writes the same keys that handleSavedInstanceState reads back.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(URL, url);
        outState.putString(QUERY_ARGS, queryArgs);
        outState.putInt("payType", payType);
        outState.putParcelable("payResult", payResult);
        outState.putParcelable("orderInfo", orderInfo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof RegJsFunction) {
            regJsFunction = (RegJsFunction) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        regJsFunction = null;
    }

    @Override
    protected void getExtraParams() {

    }

    @Override
    protected int initContentView() {
        return R.layout.fragment_web;
    }

    @Override
    protected void setListener() {

    }

    /**
     * The isRegistered check stops a second registration if this runs again; registration must
     * happen before any WxPayResult is posted for the event to arrive.
     */
    @Override
    protected void processLogic() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        webView.setDefaultHandler(new DefaultHandler());
        // The progress callback toggles the loading overlay, and each file-chooser variant stores
        // its callback before opening the picker.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                WebFragment.this.webView.setProgress(newProgress);
                if(newProgress == 100) {
                    loading.setVisibility(View.GONE);
                } else {
                    loading.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(webView, newProgress);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                Log.i("test", "openFileChooser 1");
                uploadFile = uploadMsg;
                openFileChooseProcess();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                Log.i("test", "openFileChooser 2");
                uploadFile = uploadMsg;
                openFileChooseProcess();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                Log.i("test", "openFileChooser 3");
                uploadFile = uploadMsg;
                openFileChooseProcess();
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams
                    fileChooserParams) {
                Log.i("test", "openFileChooser 4:" + filePathCallback.toString());
                uploadFiles = filePathCallback;
                openFileChooseProcess();
                // Returning true tells the web view that filePathCallback will be answered later,
                // in onActivityResult.
                return true;
            }
        });

    }

    /**
     * Loads only on the first resume, so returning to this screen keeps the page and its state;
     * later loads go through setUrl.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!loaded) {
            loaded = true;
            loadUrl();
        }
    }

    /**
     * Unregisters so events are no longer delivered to a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Loads at once only when the fragment is attached and its view exists; otherwise the stored
     * values are used by the first onResume.
     */
    public void setUrl(String url, String queryArgs) {
        this.url = url;
        this.queryArgs = queryArgs;
        if (isAdded() && webView != null) {
            loadUrl();
        }
    }

    /**
     * Answers whichever chooser callback is pending. With RESULT_OK and no data intent, the single
     * callback gets null and the array callback gets an array holding null. Result codes other
     * than OK and CANCELED leave both callbacks pending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CHOOSE_FILE_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                if(uploadFile != null) {
                    Uri uri = null;
                    if(data != null) {
                        uri = data.getData();
                    }
                    uploadFile.onReceiveValue(uri);
                    uploadFile = null;
                }
                if(uploadFiles != null) {
                    Uri uri = null;
                    if(data != null) {
                        uri = data.getData();
                    }
                    uploadFiles.onReceiveValue(new Uri[]{uri});
                    uploadFiles = null;
                }
            } else if(resultCode == Activity.RESULT_CANCELED){
                if(uploadFile != null) {
                    // Passing null tells the web view that no file was chosen.
                    uploadFile.onReceiveValue(null);
                    uploadFile = null;
                }
                if(uploadFiles != null) {
                    uploadFiles.onReceiveValue(null);
                    uploadFiles = null;
                }
            }
        }
    }

    private void loadUrl() {
        Log.e(TAG, "原始url--->" + url);
        String fullUrl;
        // url must be non-null here, because matcher throws on null; setUrl or the restored state
        // has to supply it before the first onResume.
        if (Pattern.compile("[?|&].+=.*").matcher(url).find()) {
            fullUrl = url.concat("&source=android");
        } else {
            fullUrl = url.concat("?source=android");
        }
        // The token is skipped when the URL already carries a token parameter or when the user has
        // no token.
        if(!Pattern.compile("[?|&]token=.*").matcher(fullUrl).find() && !TextUtils.isEmpty(App.getInstance().getUserToken())) {
            fullUrl = fullUrl.concat("&token=").concat(App.getInstance().getUserToken());
        }
        if(!TextUtils.isEmpty(queryArgs)) {
            fullUrl = fullUrl.concat("&").concat(queryArgs);
        }
        webView.loadUrl(fullUrl);
        // 日志中隐藏用户token
        String userToken = App.getInstance().getUserToken();
        // Every occurrence of the token is replaced with "***" so the logged URL does not expose
        // it.
        Log.e(TAG, "load url---->" + (TextUtils.isEmpty(userToken) ? fullUrl : fullUrl.replace(userToken, "***")));

        webView.registerHandler("loginFormNative", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                Log.e(TAG, "handler = loginForm, data from web = " + data);
                // Each handler returns early when the host activity is gone or finishing, so no
                // screen is started on a dead activity.
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                showLogin();
            }
        });

        // data is the order as JSON. The callback is stored under the order id before the server
        // request, so any later result for that id can find it.
        webView.registerHandler("payOrderNative", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.e(TAG, "handler = payOrderNative, data from web = " + data);
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                if (!TextUtils.isEmpty(data)) {
                    orderInfo = JsonUtil.json2Java(data, new TypeReference<OrderInfo>() {
                    });
                    callBackFunctionMap.put(orderInfo.getOrderId(), function);
                    getPayInfo(orderInfo);
                } else {
                    showToast("支付数据无效");
                }
            }
        });

        // Closes the host activity unless it is HomeActivity.
        webView.registerHandler("popBackNative", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                // 首页中不关闭
                if(!(getActivity() instanceof HomeActivity)) {
                    getActivity().finish();
                }
            }
        });

        // Opens an http URL from the page's JSON in OrderInfoActivity; SINGLE_TOP reuses that
        // activity when it is already on top of the stack.
        webView.registerHandler("goodInfoNative", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.e(TAG, "商品详情--->" + data);
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                Url obj = JsonUtil.json2Java(data, new TypeReference<Url>() {
                });
                if (obj != null && !TextUtils.isEmpty(obj.getUrl())) {
                    if (CommonUtil.isHttpUrl(obj.getUrl())) {
                        Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
                        intent.putExtra(OrderInfoActivity.URL, obj.getUrl());
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    } else {
                        showLongToast("无效的Url");
                    }
                } else {
                    showLongToast("无效的Url");
                }
            }
        });

        // Shares only http URLs; an empty or non-http URL shows a toast instead.
        webView.registerHandler("shareNative", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                ShareModel shareModel = JsonUtil.json2Java(data, new TypeReference<ShareModel>() {
                });
                if (shareModel != null && !TextUtils.isEmpty(shareModel.getUrl())) {
                    if (CommonUtil.isHttpUrl(shareModel.getUrl())) {
                        share(shareModel.getUrl());
                    } else {
                        showLongToast("无效的Url");
                    }
                } else {
                    showLongToast("无效的Url");
                }
            }
        });

        // Ignores data and posts EventCode(3) for any EventBus subscriber to handle.
        webView.registerHandler("openUrlNative", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    return;
                }
                EventBus.getDefault().post(new EventCode(3));
            }
        });
        // Runs after the built-in handlers, so the host sees a fully set-up bridge.
        if (regJsFunction != null) {
            regJsFunction.onWebViewInit(webView);
        }
    }

    /**
     * Passes the host activity's class as "targetClass" to the login screen.
     */
    private void showLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("targetClass", getActivity().getClass());
        startActivity(intent);
    }

    /**
     * Marks the payment as WXPAY_TYPE and prebuilds payResult, which is the object the failure and
     * error paths send back to the page. The sign covers only the four order fields; the token is
     * sent alongside it but is not part of the signed map.
     */
    private void getPayInfo(OrderInfo orderInfo) {
        payType = WXPAY_TYPE;
        payResult = PayResult.buildWxPay(orderInfo.getOrderId(), App.getInstance().getUserToken());

        String order_id = orderInfo.getOrderId();
        String gift = orderInfo.getGift();
        String money = orderInfo.getCashMoney();
        String gift_money = orderInfo.getGiftMoney();
        showLoading("获取支付数据...", true);
        Map<String, RequestParam> params = new HashMap<>();
        params.put("order_id", new RequestParam(true, order_id));
        params.put("money", new RequestParam(true, money));
        params.put("gift", new RequestParam(true, gift));
        params.put("gift_money", new RequestParam(true, gift_money));
        String token = App.getInstance().getUserToken();
        String sign = SignHelper.getSign(params);
        RetrofitUtil.getInstance().create(Api.class).getPayInfo(order_id, money, gift, gift_money, token, sign).enqueue(new CallbackAdapter<>(new BusinessCallback<PayParam>() {
            @Override
            public void onSuccess(PayParam data) {
                // Each callback does nothing when the activity is gone, which leaves the pending
                // state and the stored callback in place.
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    dismissLoading();
                    Log.d(TAG, String.valueOf(data));
                    callSdkPay(data);
                } else {
                    return;
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    dismissLoading();
                    showToast(msg);
                    // Failure answers the page at once, so the page is not left waiting for a
                    // payment that never started.
                    sendCallback(payResult);
                } else {
                    return;
                }
            }

            @Override
            public void onError(Throwable t, String msg) {
                if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    dismissLoading();
                    showToast(msg);
                    sendCallback(payResult);
                } else {
                    return;
                }
            }
        }));
    }

    /**
     * Null parameters only show a toast and leave the payment pending; the page gets no answer on
     * this path.
     */
    private void callSdkPay(PayParam data) {
        if (data == null || data.getData() == null) {
            Log.e(TAG, "支付参数数据为null");
            Toast.makeText(App.getInstance(), "支付参数无效", Toast.LENGTH_LONG).show();
            return;
        }
        if (payType == ALIPAY_TYPE) {
            // 支付宝的支付逻辑不用了
        } else if (payType == WXPAY_TYPE) {
            if (data.getData().getResponse() == null) {
                // 后端返回null数据则表示支付已完成
                WxPayResult wxPayResult = new WxPayResult();
                wxPayResult.isSuccess = true;
                // Posting delivers the event to onEventWxPay, which is registered, so the page is
                // answered without launching a payment.
                EventBus.getDefault().postSticky(wxPayResult);
                return;
            }
            showLongToast("正在支付，请稍等...");
            // The outcome arrives later as a WxPayResult event, handled by onEventWxPay.
            PayUtil.wxPay(getActivity(), data.getData().getResponse());
        }
    }

    /**
     * Shares a web link with a fixed title and description to the two WEIXIN targets; the listener
     * shows one toast for success, failure or cancel.
     */
    private void share(String url) {
        UMWeb umWeb = new UMWeb(url);
        umWeb.setTitle("好食汇");
        umWeb.setDescription("服务小微饭店，提供便宜好货的全新移动互联网交易撮合平台");
        if(!TextUtils.isEmpty("")) {
            umWeb.setThumb(new UMImage(getActivity(), ""));
        } else {
            umWeb.setThumb(new UMImage(getActivity(), R.mipmap.app_launcher));
        }
        new ShareAction(getActivity())
                .withMedia(umWeb)
                .setDisplayList(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {
                        showToast("分享成功");
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
                        showToast("分享失败");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        showToast("取消分享");
                    }
                }).open();
    }
}
