/*
 * Receives WeChat payment results and republishes them on EventBus. onCreate and onNewIntent both
 * pass the launching intent to the SDK handle, which calls back onResp. For payment responses,
 * onResp maps the error code to a WxPayResult holding a code and a cause text, then closes the
 * activity and posts the result as a sticky event. Requests coming from WeChat are ignored.
 */
package com.dallefen.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dallefen.common.util.L;
import com.dallefen.model.WxPayResult;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = WXPayEntryActivity.class.getSimpleName();

	private IWXAPI api;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent when this activity is reused.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		L.d(TAG,"onPayFinish, errCode = " + resp.errCode);
		
	    // Responses of other types are only logged and nothing is posted.
	    if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
	    	WxPayResult wxPayResult = new WxPayResult();
		   switch(resp.errCode){
		   case BaseResp.ErrCode.ERR_OK: L.d(TAG,"支付成功");
			   	wxPayResult.isSuccess = true;
				wxPayResult.code = BaseResp.ErrCode.ERR_OK;
				wxPayResult.cause = "成功";
			 break;
		   case BaseResp.ErrCode.ERR_USER_CANCEL: L.d(TAG,"支付失败:用户取消");
		   			wxPayResult.code = BaseResp.ErrCode.ERR_USER_CANCEL;
			   		wxPayResult.cause = "用户取消";
			 break;
		   case BaseResp.ErrCode.ERR_AUTH_DENIED: L.d(TAG,"支付失败:用户拒绝授权");
		   			wxPayResult.code = BaseResp.ErrCode.ERR_AUTH_DENIED;
			   		wxPayResult.cause = "用户拒绝授权";
			 break;
		   // Any other error code is passed through unchanged with a generic unknown-error cause.
		   default: L.d(TAG,"支付失败:未知错误");
		   			wxPayResult.code = resp.errCode;
			   		wxPayResult.cause = "未知错误";
		 }
		   // Posting sticky lets a subscriber that registers after this activity has finished
		   // still receive the latest result.
		   finish();
		   //发送支付结果
		   EventBus.getDefault().postSticky(wxPayResult);
	   }
	}
}
