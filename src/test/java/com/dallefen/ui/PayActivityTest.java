/*
 * Tests PayActivity and the PayResult events it posts on EventBus, which are collected by a
 * registered Results subscriber. Orders are opened either through the settings screen's test pay
 * entry or from an intent carrying an OrderInfo. The WeChat path hands a prepay request to the
 * WeChat package and receives the answer through WXPayEntryActivity. Each close checked here posts
 * one result, with no pay type when no method was chosen, and a zero-amount order or a cleared
 * token stops the WeChat path. Every opened activity is recorded so that tearDown can destroy it.
 */
package com.dallefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dallefen.AppRun;
import com.dallefen.App;
import com.dallefen.R;
import com.dallefen.TestUsers;
import com.dallefen.model.OrderInfo;
import com.dallefen.model.PayResult;
import com.dallefen.ui.entrance.LoginActivity;
import com.dallefen.ui.mine.SettingActivity;
import com.dallefen.wxapi.WXPayEntryActivity;
import com.dallefen.wxapi.WeChatApp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    public static class Results {
        public final List<PayResult> got = new ArrayList<>();

        @Subscribe
        public void on(PayResult result) {
            got.add(result);
        }
    }

    private final Results results = new Results();
    /**
     * Holds the controllers of every activity this test opened; tearDown destroys them so none
     * outlives the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        AppRun.server();
        EventBus.getDefault().removeAllStickyEvents();
        // The subscriber is registered per test, and tearDown unregisters it because
        // EventBus.getDefault() is shared by all tests.
        EventBus.getDefault().register(results);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
        EventBus.getDefault().unregister(results);
        EventBus.getDefault().removeAllStickyEvents();
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** The test pay entry of the settings screen opens the pay screen with order 46 / 0.01. */
    private PayActivity openTestOrder() {
        SettingActivity setting = open(SettingActivity.class, null);
        setting.findViewById(R.id.actionTestPay).performClick();
        // The settings screen starts PayActivity for the test order, and that started intent is
        // taken from the shadow to build the pay screen.
        return open(PayActivity.class, shadowOf(setting).getNextStartedActivity());
    }

    @Test
    public void paysTheOrderWithWeChatAndReportsTheOutcome() {
        TestUsers.signIn();
        WeChatApp.install();
        PayActivity pay = openTestOrder();
        assertEquals("0.01", ((TextView) pay.findViewById(R.id.tvProductPrice)).getText().toString());

        pay.findViewById(R.id.wxPayLayout).performClick();
        // The pay request is prepared asynchronously, so the looper runs until the application
        // records a started activity.
        AppRun.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent toWeChat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The prepay id sent to WeChat is checked only for its "wx" prefix, not for its full
        // value.
        assertTrue(toWeChat.getStringExtra("_wxapi_payreq_prepayid").startsWith("wx"));

        PayResp resp = new PayResp();
        resp.errCode = 0;
        // A response with errCode 0, delivered to the entry activity, must finish the pay screen
        // and post exactly one successful WXPAY result for order 46.
        open(WXPayEntryActivity.class, null).onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pay.isFinishing());
        assertEquals(1, results.got.size());
        PayResult result = results.got.get(0);
        assertEquals("46", result.getOrderId());
        assertEquals(PayResult.WXPAY, result.getPayType());
        assertTrue(result.isSuccess());
    }

    @Test
    public void everyCloseReportsOnePayResultOfTheChosenMethod() {
        PayActivity pay = openTestOrder();
        pay.findViewById(R.id.ivbReturn).performClick();
        assertTrue(pay.isFinishing());
        assertEquals(1, results.got.size());
        // Closing without choosing a method still posts one result, with a null pay type.
        assertNull(results.got.get(0).getPayType());

        pay = openTestOrder();
        // The Alipay choice only shows an in-development toast, yet it is remembered: the next
        // close reports ALIPAY and not a success.
        pay.findViewById(R.id.aliPayLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开发中", ShadowToast.getTextOfLatestToast());
        pay.findViewById(R.id.ivbReturn).performClick();
        assertEquals(2, results.got.size());
        assertEquals(PayResult.ALIPAY, results.got.get(1).getPayType());
        assertFalse(results.got.get(1).isSuccess());
    }

    @Test
    public void anAlreadyPaidOrderOrAMissingSignInStopsTheWeChatPay() {
        TestUsers.signIn();
        OrderInfo paid = new OrderInfo();
        paid.setOrderId("47");
        // A cash amount of "0" makes the pay parameters invalid, so the click only shows a toast
        // and the WeChat button stays enabled for another try.
        paid.setCashMoney("0");
        PayActivity pay = open(PayActivity.class,
                new Intent().putExtra(PayActivity.ORDER_INFO_ARG, paid));
        pay.findViewById(R.id.wxPayLayout).performClick();
        AppRun.idleUntil(() -> "支付参数无效".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(pay.findViewById(R.id.wxPayLayout).isEnabled());

        // With the token cleared, the next WeChat attempt asks for login; one second later the pay
        // screen starts LoginActivity and finishes.
        App.getInstance().setUserToken("");
        pay = openTestOrder();
        pay.findViewById(R.id.wxPayLayout).performClick();
        AppRun.idleUntil(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pay.isFinishing());
    }
}
