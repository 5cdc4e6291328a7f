/*
 * Starts the UnionPay entry screen with a trade number, an order id and an optional SE pay type,
 * and captures the plugin activity it launches. It then feeds a plugin result back and reads the
 * sticky UpPlayResult that the screen posts on EventBus. start() must come before answer().
 * start() destroys any earlier screen and clears sticky events, so each result read comes from the
 * current run. These tests expect success only for a result_data whose sign matches
 * ShopServer.unionPaySign of its data.
 */
package com.dallefen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dallefen.AppRun;
import com.dallefen.TestUsers;
import com.dallefen.model.UpPlayResult;
import com.dallefen.server.ShopServer;
import com.unionpay.UPPayStandInActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UpPayEntryActivityTest {
    private ActivityController<UpPayEntryActivity> controller;

    @Before
    public void setUp() {
        AppRun.server();
        TestUsers.signIn();
    }

    @After
    public void tearDown() {
        // Destroying the screen and clearing sticky events keeps one test's result from reaching
        // the next test.
        controller.destroy();
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Starts the screen for order 7 and returns the plugin start it asked for. */
    private Intent start(String sePay) {
        if (controller != null) {
            controller.destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        Intent intent = new Intent().putExtra(UpPayEntryActivity.TN, "tn-7")
                .putExtra(UpPayEntryActivity.ORDER_ID, "7").putExtra(UpPayEntryActivity.SE_PAY, sePay);
        controller = Robolectric.buildActivity(UpPayEntryActivity.class, intent).setup();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /** Hands the plugin's answer back and returns the posted result, or null. */
    private UpPlayResult answer(Intent pluginStart, int resultCode, Intent data) {
        shadowOf(controller.get()).receiveResult(pluginStart, resultCode, data);
        // The screen finishes after it handles the result, so once isFinishing is true the result
        // event has been posted.
        AppRun.idleUntil(() -> controller.get().isFinishing());
        return EventBus.getDefault().getStickyEvent(UpPlayResult.class);
    }

    private static Intent success(String data, String sign) {
        // Builds the plugin's success extras; result_data is a JSON object holding the data and
        // its sign, for example {"data":"pay_result=success,tn=tn-7","sign":"..."}.
        return new Intent().putExtra("pay_result", "success")
                .putExtra("result_data", "{\"data\":\"" + data + "\",\"sign\":\"" + sign + "\"}");
    }

    @Test
    public void aPaidPluginResultIsValidatedByTheServer() {
        Intent pluginStart = start(null);
        // The plugin is started with the trade number from the TN extra and with mode 00.
        assertEquals(UPPayStandInActivity.class.getName(), pluginStart.getComponent().getClassName());
        assertEquals("tn-7", pluginStart.getStringExtra("tn"));
        assertEquals("00", pluginStart.getStringExtra("mode"));

        String data = "pay_result=success,tn=tn-7";
        UpPlayResult result = answer(pluginStart, Activity.RESULT_OK,
                success(data, ShopServer.unionPaySign(data)));
        assertTrue(result.isSuccess);
        assertEquals("7", result.orderId);
    }

    @Test
    public void seTypeChoosesSePayUnlessItIsZero() {
        // SE_PAY "02" is passed on as seType, while "0" leaves the extra out.
        assertEquals("02", start("02").getStringExtra("seType"));
        assertFalse(start("0").hasExtra("seType"));
    }

    @Test
    public void cancelNoDataUnreadableDataAndARefusedSignReportUnpaid() {
        Intent pluginStart = start(null);
        ActivityController<UPPayStandInActivity> plugin =
                Robolectric.buildActivity(UPPayStandInActivity.class, pluginStart).setup();
        ShadowActivity standIn = shadowOf(plugin.get());
        // Whatever result the plugin activity sets by itself after setup must be reported as
        // unpaid.
        assertFalse(answer(pluginStart, standIn.getResultCode(), standIn.getResultIntent()).isSuccess);
        plugin.destroy();

        pluginStart = start(null);
        assertFalse(answer(pluginStart, Activity.RESULT_CANCELED, null).isSuccess);

        pluginStart = start(null);
        // A sign that the server helper did not produce is refused.
        assertFalse(answer(pluginStart, Activity.RESULT_OK, success("tn=tn-7", "forged")).isSuccess);

        pluginStart = start(null);
        // A success flag with no result_data, and then a result_data that is not JSON, are both
        // reported as unpaid.
        assertFalse(answer(pluginStart, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success")).isSuccess);
        pluginStart = start(null);
        assertFalse(answer(pluginStart, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success")
                .putExtra("result_data", "paid")).isSuccess);
    }
}
