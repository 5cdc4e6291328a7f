/*
 * Exercises MainActivity's web view through Page, which feeds bridge messages to the web view
 * client and reads back what native code loaded into the page. The tests cover a payment started
 * by the page, which travels through PayActivity and the WeChat result entry back to the page.
 * They also cover the submitFromWeb handler and the native reloadWeb call that follows it five
 * seconds later, the two-press back exit, and the file chooser. Sticky EventBus events are cleared
 * before and after each test, so results cannot carry over between tests.
 */
package com.dallefen.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dallefen.AppRun;
import com.dallefen.R;
import com.dallefen.TestUsers;
import com.dallefen.model.OrderInfo;
import com.dallefen.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void open() {
        AppRun.server();
        EventBus.getDefault().removeAllStickyEvents();
        // setup() drives the activity to resumed; close() later pauses, stops and destroys it, so
        // each test ends with the activity gone.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.main_webView);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Test
    public void callPayOpensThePayScreenAndHandsItsResultToThePage() throws Exception {
        TestUsers.signIn();
        // Page.call always asks for a reply under callback id c1, and the reply is matched against
        // that id below.
        Page.call(webView, "callPay", "{\"orderId\":\"M1\",\"cashMoney\":\"12.00\",\"gift\":\"0\",\"giftMoney\":\"0\"}");
        Intent payIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), payIntent.getComponent().getClassName());
        assertEquals("M1", ((OrderInfo) payIntent.getParcelableExtra(PayActivity.ORDER_INFO_ARG)).getOrderId());

        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        pay.findViewById(R.id.wxPayLayout).performClick();
        // The toast appears once the pay request has been handed off; waiting for it ensures the
        // pay screen is awaiting a result before onResp is delivered.
        AppRun.idleUntil(() -> "正在支付，请稍等...".equals(ShadowToast.getTextOfLatestToast()));
        PayResp resp = new PayResp();
        resp.errCode = 0;
        // errCode 0 is the success code of a WeChat pay response, and delivering it straight to
        // WXPayEntryActivity replaces the round trip through WeChat.
        Robolectric.buildActivity(WXPayEntryActivity.class).create().get().onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
        // The reply reaches the page as the last javascript: URL loaded, which Page.lastMessage
        // unescapes into JSON.
        JSONObject reply = Page.lastMessage(webView);
        assertEquals("c1", reply.getString("responseId"));
        // responseData is itself a JSON string, so it is parsed a second time.
        JSONObject result = new JSONObject(reply.getString("responseData"));
        assertEquals("M1", result.getString("orderId"));
        assertTrue(result.getBoolean("success"));
    }

    @Test
    public void submitFromWebIsShownAndAnsweredThenTheAppCallsThePageAfterFiveSeconds() throws Exception {
        Page.call(webView, "submitFromWeb", "你好");
        shadowOf(Looper.getMainLooper()).idle();
        // The handler both toasts the data it received and replies on the same callback id.
        assertEquals("收到js传过来的消息:你好", ShadowToast.getTextOfLatestToast());
        assertEquals("submitFromWeb exe, response data 中文 from Java", Page.lastMessage(webView).getString("responseData"));

        // At 4900 ms the last message is still the c1 reply, which proves the native call has not
        // fired early; 100 ms more reaches the 5 s mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals("c1", Page.lastMessage(webView).getString("responseId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        JSONObject reload = Page.lastMessage(webView);
        assertEquals("reloadWeb", reload.getString("handlerName"));
        assertEquals("native_cb_2", reload.getString("callbackId"));
        // Native callback ids count up, and the reloadWeb call carries native_cb_2. Answering
        // native_cb_1 must route that reply to its handler, which shows it in a toast.
        Page.answer(webView, "native_cb_1", "functionInJs ok");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("js回传:functionInJs ok", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithin800Ms() throws InterruptedException {
        activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        // A real 900 ms sleep puts the second press outside the 800 ms window, so that press only
        // prompts again and the activity stays open; the third press, right after it, closes the
        // activity.
        Thread.sleep(900);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserPicksAnImageOrNothingForThePage() {
        Uri[][] received = new Uri[1][];
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(webView, value -> received[0] = value, null));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri image = Uri.parse("content://media/external/images/2");
        // receiveResult routes the result to the activity's onActivityResult, which must hand the
        // single picked URI to the callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[] {image}, received[0]);

        chrome.onShowFileChooser(webView, value -> received[0] = value, null);
        // A cancel with no data must still call the callback, with null, which overwrites the
        // image left from the first pick.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }
}
