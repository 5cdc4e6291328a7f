/*
 * Tests, under Robolectric with a faked WeChat installed through WeChatApp, what
 * SendWeixin.sendWeixin sends to WeChat and how WeChat's answer reaches WXEntryActivity. They also
 * cover the refusal of a WeChat whose SDK version is too low, and the app's registration after
 * WeChat's refresh broadcast. Each test reads back what the shadow application recorded: started
 * activities, sent broadcasts and the latest toast.
 */
package com.dallefen.wxapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SendWeixinTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharesAWebPageWithAThumbnailAndWeChatAnswersOnWXEntryActivity() throws Exception {
        WeChatApp.install();
        // A null thumbnail argument still yields thumbnail bytes in the intent, as the checks
        // below show.
        assertTrue(SendWeixin.sendWeixin(app, "summary", "https://shop.example/g/1", "title", null, false));
        Intent toWeChat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        assertEquals("https://shop.example/g/1", toWeChat.getStringExtra("_wxwebpageobject_webpageUrl"));
        assertEquals("title", toWeChat.getStringExtra("_wxobject_title"));
        assertEquals(SendMessageToWX.Req.WXSceneSession,
                toWeChat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
        // The thumbnail is a PNG of 80x80: its IHDR chunk holds width and height.
        ByteBuffer png = ByteBuffer.wrap(toWeChat.getByteArrayExtra("_wxobject_thumbdata"));
        // A PNG starts with an 8-byte signature, then the first chunk's 4-byte length. So bytes 12
        // to 15 hold its type, IHDR, and its data begins with width at 16 and height at 20.
        // ByteBuffer.getInt reads these big-endian, as PNG stores them.
        assertArrayEquals("IHDR".getBytes(), Arrays.copyOfRange(png.array(), 12, 16));
        assertEquals(80, png.getInt(16));
        assertEquals(80, png.getInt(20));

        // WeChat answers the share at the app's WXEntryActivity, which takes the answer and closes.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = answer;
        // The wrapper reports WeChat's package name, so the message goes out as if WeChat itself
        // were answering the app.
        assertTrue(MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args));
        Intent callback = shadowOf(app).getNextStartedActivity();
        // WeChat is another app, so the activity it starts for the answer must be exported.
        assertTrue(app.getPackageManager().getActivityInfo(callback.getComponent(), 0).exported);
        // setup runs the activity through create, start and resume. The entry activity is expected
        // to have handled the answer and called finish by then.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, callback).setup().get().isFinishing());
    }

    @Test
    public void aTooOldWeChatGetsNoShare() {
        // This is a lower SDK version than the default install(0x28000000). sendWeixin then
        // returns false and shows a toast instead of starting WeChat.
        WeChatApp.install(553779200);
        assertFalse(SendWeixin.sendWeixin(app, "summary", "https://shop.example/g/1", "title", null, true));
        assertEquals("您当前使用的微信版本过低或未安装", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatsRefreshBroadcastRegistersTheApp() {
        WeChatApp.install();
        app.sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        // Broadcast receivers run on the main looper, so it must idle before the app's answer
        // exists.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 is the refresh broadcast the test sent itself; the app's register broadcast
        // follows it at index 1.
        Intent register = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", register.getAction());
        assertEquals("weixin://registerapp?appid=YOUR_WEIXIN_APP_ID",
                register.getStringExtra("_mmessage_content"));
        assertEquals(app.getPackageName(), register.getStringExtra("_mmessage_appPackage"));
    }
}
