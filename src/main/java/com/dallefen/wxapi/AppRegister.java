/*
 * Broadcast receiver that, for each broadcast it is delivered, creates a WeChat API handle and
 * registers this app's id with WeChat.
 */
package com.dallefen.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 向微信注册
 */
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
		// 将该app注册到微信
		api.registerApp("YOUR_WEIXIN_APP_ID");
	}
}
