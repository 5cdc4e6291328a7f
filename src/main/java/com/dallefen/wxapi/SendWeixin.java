/*
 * Shares a web page link to WeChat, either to a chat or to the timeline, through the WeChat open
 * SDK. sendWeixin first checks the API level that the installed WeChat supports, then registers
 * the app id. It builds a webpage message with a title, a summary and a thumbnail, and sends it.
 * When no thumbnail bytes are given, it falls back to the launcher icon, scaled down and
 * PNG-encoded by Bitmap2Bytes.
 */
package com.dallefen.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.dallefen.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class SendWeixin {

	/**
	 * 是否转到微信
	 * 
	 * @param context
	 * @return
	 */
	public static boolean sendWeixin(Context context, String shareSummary,
			String targetUrl, String shareTitle, byte[] thumbData, boolean fire) {
		// 调用WXApiFactory的createWXAPI方法创建一个IWXAPI对象，第一个参数为
		// ContextAPP的context。设置app_id
		IWXAPI api = WXAPIFactory.createWXAPI(context,
				"YOUR_WEIXIN_APP_ID");
		// 判断微信版本是否过低
		int wxSdkVersion = api.getWXAppSupportAPI();
		// A level of zero only opens WeChat and then still goes on to build and send the request;
		// only a nonzero level below timeline support stops here.
		if (wxSdkVersion == 0) {
			api.openWXApp(); // 打开微信
		} else {
			// Timeline support is the minimum even for chat shares, so an older WeChat gets a
			// toast and false, with no request sent.
			if (wxSdkVersion < Build.TIMELINE_SUPPORTED_SDK_INT) {
				Toast.makeText(context, "您当前使用的微信版本过低或未安装", Toast.LENGTH_SHORT)
						.show();
				return false;
			}
		}
		// 将应用的appId注册到微信
		api.registerApp("YOUR_WEIXIN_APP_ID");
		// 使用WXWebpageObject独享初始化一个WXMediaMessage对象
		WXWebpageObject webPage = new WXWebpageObject();
		webPage.webpageUrl = targetUrl;
		WXMediaMessage msg = new WXMediaMessage(webPage);
		msg.title = shareTitle;
		msg.description = shareSummary;
		if (thumbData == null || 0 == thumbData.length) {
			Bitmap bmp = null;
			Bitmap thumbBmp = null;
			// A decode failure, or a null bitmap reaching getWidth, is caught here, leaving
			// thumbBmp null so the message is sent without a thumbnail.
			try {
				bmp = BitmapFactory.decodeResource(context.getResources(),R.mipmap.app_launcher);
				// Only images over 80 on a side are scaled, to exactly 80x80; smaller ones are
				// used as they are.
				if (bmp.getWidth() > 80
						|| bmp.getHeight() > 80) {
					thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);
				} else {
					thumbBmp = bmp;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 适用于后面统一处理
			if (thumbBmp != null) {
				thumbData = Bitmap2Bytes(thumbBmp);
			}
		}
		// Checked again because the icon fallback may have produced nothing.
		if (thumbData != null && thumbData.length != 0) {
			msg.thumbData = thumbData;
		}
		// fire true selects the timeline scene, false a single chat session.
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// 要发送到朋友圈
		req.scene = fire ? SendMessageToWX.Req.WXSceneTimeline
				: SendMessageToWX.Req.WXSceneSession;
		// The result of sendReq is ignored; true only means a request was handed to the SDK.
		api.sendReq(req);
		return true;
	}

	/**
	 * Appends the current millisecond time to the type, e.g. "webpage" at time 1000 gives
	 * "webpage1000"; a null type yields the bare time.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * 位图转换为字节
	 * 
	 * @param bitmap
	 * @return
	 */
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		// PNG is lossless, so the quality value 100 does not change the output.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
}
