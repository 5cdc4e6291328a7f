/*
 * Tests how WXPayEntryActivity turns WeChat responses into events. A PayResp becomes a sticky
 * WxPayResult on the default EventBus and the activity finishes; any other response posts nothing
 * and leaves it open. Sticky events outlive a single activity and test, so tearDown and each
 * answer call clear them.
 */
package com.dallefen.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallefen.model.WxPayResult;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    /** Plays WeChat: hands a new WXPayEntryActivity the response; returns whether it closed. */
    private static boolean answer(BaseResp resp) {
        // Clearing here means the getStickyEvent call that follows sees only this response's
        // result, not one left by an earlier assertPayResult in the same test.
        EventBus.getDefault().removeAllStickyEvents();
        ActivityController<WXPayEntryActivity> controller =
                Robolectric.buildActivity(WXPayEntryActivity.class).setup();
        // The response is handed to onResp directly, skipping the SDK's intent parsing.
        controller.get().onResp(resp);
        boolean closed = controller.get().isFinishing();
        controller.destroy();
        return closed;
    }

    private static void assertPayResult(int errCode, boolean success, String cause) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        assertTrue(answer(resp));
        WxPayResult result = EventBus.getDefault().getStickyEvent(WxPayResult.class);
        assertEquals(success, result.isSuccess);
        assertEquals(errCode, result.code);
        assertEquals(cause, result.cause);
    }

    @Test
    public void turnsEachPayResponseIntoAStickyResultAndCloses() {
        // 0, -2 and -4 are the SDK's ErrCode values for success, user cancel and auth denied. -1,
        // the common error, is expected to get the catch-all cause.
        assertPayResult(0, true, "成功");
        assertPayResult(-2, false, "用户取消");
        assertPayResult(-4, false, "用户拒绝授权");
        assertPayResult(-1, false, "未知错误");
    }

    @Test
    public void otherResponsesAreOnlyLogged() {
        // A share answer is not a payment, so the activity stays open and no result is posted.
        assertFalse(answer(new SendMessageToWX.Resp()));
        assertNull(EventBus.getDefault().getStickyEvent(WxPayResult.class));
    }
}
