/*
 * Turns server-signed WeChat Pay parameters into a PayReq and hands it to the WeChat SDK.
 */
package com.dallefen;

import android.content.Context;

import com.dallefen.model.PayParam;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 调起微信支付
 */
public class PayUtil {

    /**
     * 用服务端签好的参数向微信发起支付，结果由 WXPayEntryActivity 接收
     */
    public static boolean wxPay(Context context, PayParam.Response param) {
        // The app id comes from the server response, so the API object is created and registered
        // on every call.
        IWXAPI api = WXAPIFactory.createWXAPI(context, param.getAppid(), false);
        api.registerApp(param.getAppid());
        PayReq req = new PayReq();
        req.appId = param.getAppid();
        req.partnerId = param.getPartnerid();
        req.prepayId = param.getPrepayid();
        req.packageValue = param.getPackageValue();
        req.nonceStr = param.getNoncestr();
        req.timeStamp = param.getTimestamp();
        req.sign = param.getSign();
        // Returns whether the SDK accepted the request; the payment outcome arrives later, not as
        // this value.
        return api.sendReq(req);
    }
}
