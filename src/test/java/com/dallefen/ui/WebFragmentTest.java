/*
 * Exercises the web fragment hosted by OrderInfoActivity: the URL it loads, the native handlers
 * the page calls through the JS bridge, the WeChat pay round trip, the file chooser, and how a
 * host is handed the web view. Each test opens the order page with a fresh controller, and the
 * after-step pauses, stops and destroys it and then clears sticky EventBus events. Page.call sends
 * a bridge call to a named handler, and Page.lastMessage reads the last message sent back to the
 * page. payResultOnThePage unwraps that message into the pay result JSON.
 */
package com.dallefen.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dallefen.App;
import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.TestUsers;
import com.dallefen.model.EventCode;
import com.dallefen.ui.entrance.LoginActivity;
import com.dallefen.ui.mine.OrderInfoActivity;
import com.dallefen.wxapi.WXPayEntryActivity;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private ActivityController<? extends OrderInfoActivity> controller;
    private WebView webView;

    @Before
    public void openOrderPage() {
        AppRun.server();
        // Clearing sticky events before opening keeps leftovers from earlier tests away from this
        // screen.
        EventBus.getDefault().removeAllStickyEvents();
        open(OrderInfoActivity.class);
    }

    @After
    public void closeOrderPage() {
        controller.pause().stop().destroy();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Takes a class so that a subclass host such as RegisteringHost can be opened the same way;
     * webView is looked up again each time.
     */
    private void open(Class<? extends OrderInfoActivity> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(OrderInfoActivity.URL, "https://www.shop.example/order.html");
        controller = Robolectric.buildActivity(screen, intent).setup();
        webView = controller.get().findViewById(R.id.main_webView);
    }

    @Test
    public void urlGetsATokenOnlyWhenSignedInAndNotAlreadyGivenAndArgsOnlyWhenSet() {
        WebFragment fragment = (WebFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(WebFragment.class.getName());
        // While no user is signed in, the loaded URL only gets the source=android query.
        assertEquals("https://www.shop.example/order.html?source=android", shadowOf(webView).getLastLoadedUrl());
        App.getInstance().setUserToken("t1");
        // The URL already holds token=t0, so the signed-in token t1 is not added, while the
        // non-null args are appended after source=android.
        fragment.setUrl("https://www.shop.example/order.html?id=7&token=t0", "order_state=20");
        assertEquals("https://www.shop.example/order.html?id=7&token=t0&source=android&order_state=20",
                shadowOf(webView).getLastLoadedUrl());
    }

    private JSONObject payResultOnThePage() throws Exception {
        JSONObject reply = Page.lastMessage(webView);
        // The reply must answer callback id c1, and it carries its payload as a JSON string in
        // responseData, which is parsed a second time.
        assertEquals("c1", reply.getString("responseId"));
        return new JSONObject(reply.getString("responseData"));
    }

    @Test
    public void paysAnOrderWithWeChatAndAnswersThePage() throws Exception {
        TestUsers.signIn();
        Page.call(webView, "payOrderNative", "{\"orderId\":\"A1\",\"cashMoney\":\"25.50\",\"gift\":\"0\",\"giftMoney\":\"0\"}");
        // The toast shows that the payment request went out before the WeChat response is
        // simulated.
        AppRun.idleUntil(() -> "正在支付，请稍等...".equals(ShadowToast.getTextOfLatestToast()));
        WXPayEntryActivity weChat = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp resp = new PayResp();
        resp.errCode = 0;
        // An errCode of 0 is the WeChat SDK's success code.
        weChat.onResp(resp);
        // Idling delivers the response to the fragment, which answers the page with orderId,
        // payType wxpay, the user token and success.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject result = payResultOnThePage();
        assertEquals("A1", result.getString("orderId"));
        assertEquals("wxpay", result.getString("payType"));
        assertEquals(App.getInstance().getUserToken(), result.getString("token"));
        assertTrue(result.getBoolean("success"));
        assertTrue(weChat.isFinishing());
    }

    @Test
    public void payOrderRulesAlreadyPaidEmptyDataAndRefusal() throws Exception {
        TestUsers.signIn();
        // A cashMoney of 0 is treated as already paid, and the page is answered with success at
        // once; the answer arrives as a javascript: URL load.
        Page.call(webView, "payOrderNative", "{\"orderId\":\"A2\",\"cashMoney\":\"0\"}");
        AppRun.idleUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(payResultOnThePage().getBoolean("success"));

        // Empty data is refused with a toast without any idling.
        Page.call(webView, "payOrderNative", "");
        assertEquals("支付数据无效", ShadowToast.getTextOfLatestToast());

        // An empty token counts as signed out, so the payment asks the user to log in.
        App.getInstance().setUserToken("");
        Page.call(webView, "payOrderNative", "{\"orderId\":\"A3\",\"cashMoney\":\"9.90\"}");
        AppRun.idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Holds the last EventCode posted while this test object is registered on EventBus.
     */
    private Object posted;

    @Subscribe
    public void onEvent(EventCode code) {
        posted = code;
    }

    @Test
    public void pageHandlersOpenLoginDetailsShareAndPostTheUrlEvent() throws Exception {
        OrderInfoActivity activity = controller.get();
        // The login handler starts LoginActivity with the current screen's class as the target to
        // return to.
        Page.call(webView, "loginFormNative", null);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(OrderInfoActivity.class, login.getSerializableExtra(LoginActivity.TARGET_CLASS));

        Page.call(webView, "goodInfoNative", "{\"url\":\"https://www.shop.example/goods/103.html\"}");
        HomeFragmentTest.assertOpens(activity, OrderInfoActivity.class, OrderInfoActivity.URL,
                "https://www.shop.example/goods/103.html");
        // A relative URL is refused with a toast and starts no screen.
        Page.call(webView, "goodInfoNative", "{\"url\":\"goods/103.html\"}");
        assertEquals("无效的Url", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Idling lets the share finish before its toast is read; the empty object that follows has
        // no url and is refused.
        Page.call(webView, "shareNative", "{\"url\":\"https://www.shop.example/goods/103.html\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        Page.call(webView, "shareNative", "{}");
        assertEquals("无效的Url", ShadowToast.getTextOfLatestToast());

        EventBus.getDefault().register(this);
        // Unregistering right after the call still catches the event, so it is delivered during
        // the call; its code is 3.
        Page.call(webView, "openUrlNative", null);
        EventBus.getDefault().unregister(this);
        assertEquals(3, ((EventCode) posted).getCode());

        // Inside OrderInfoActivity, popBackNative closes the screen; compare
        // popBackKeepsTheHomeScreenOpen.
        Page.call(webView, "popBackNative", null);
        assertTrue(activity.isFinishing());
    }

    /**
     * A host that implements RegJsFunction is handed the fragment's BridgeWebView through
     * onWebViewInit, which is stored here for the assert.
     */
    public static class RegisteringHost extends OrderInfoActivity implements RegJsFunction {
        BridgeWebView handedOver;

        @Override
        public void onWebViewInit(BridgeWebView webView) {
            handedOver = webView;
        }
    }

    @Test
    public void aHostThatRegistersJsFunctionsGetsTheWebView() {
        // The order page opened by the before-step is closed first, so only the new host is live.
        controller.pause().stop().destroy();
        open(RegisteringHost.class);
        assertSame(webView, ((RegisteringHost) controller.get()).handedOver);
    }

    @Test
    public void fileChooserPicksAnImageOrNothingForThePageWhichKeepsItsState() {
        // Has one slot per chooser call, and the lambda writes whatever the fragment delivers into
        // it.
        Uri[][] received = new Uri[2][];
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        webView.loadUrl("https://www.shop.example/order.html?source=android#avatar");
        // onShowFileChooser returns true, so the fragment takes the callback, and it starts a
        // chooser that wraps a GET_CONTENT image picker.
        assertTrue(chrome.onShowFileChooser(webView, value -> received[0] = value, null));
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri image = Uri.parse("content://media/external/images/1");
        // The result is delivered while the activity is paused, as when the user returns from a
        // picker, and the URL check shows that resuming does not reload the page.
        controller.pause();
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        controller.resume();
        assertArrayEquals(new Uri[] {image}, received[0]);
        assertEquals("https://www.shop.example/order.html?source=android#avatar", shadowOf(webView).getLastLoadedUrl());

        // Seeding an empty array shows that the cancel path calls back with null rather than
        // leaving the slot untouched.
        received[0] = new Uri[0];
        chrome.onShowFileChooser(webView, value -> received[0] = value, null);
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void popBackKeepsTheHomeScreenOpen() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        WebFragment fragment = new WebFragment();
        // The fragment gets its URL before it is added, and the commit is synchronous, so webView
        // exists for the call.
        fragment.setUrl("https://www.shop.example/order.html", null);
        home.getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commitNow();
        Page.call(fragment.webView, "popBackNative", null);
        // Unlike OrderInfoActivity, the home screen stays open after popBackNative.
        assertFalse(home.isFinishing());
    }
}
