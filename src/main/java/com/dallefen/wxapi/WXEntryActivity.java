/*
 * WeChat callback activity; all behavior comes from Umeng's WXCallbackActivity.
 */
package com.dallefen.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {

}
