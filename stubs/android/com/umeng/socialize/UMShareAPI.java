// Stand-in for the share and sign-in service SDK: sign-in answers, posted to the main looper,
// with one local stand-in WeChat profile; other platforms fail with "unsupported platform".
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.LinkedHashMap;
import java.util.Map;

public class UMShareAPI {
    /** Action code passed to the listener for a profile fetch. */
    private static final int ACTION_GET_PROFILE = 2;

    private UMShareAPI() {
    }

    public static UMShareAPI get(Context context) {
        return new UMShareAPI();
    }

    /** Posts onStart then onComplete (WEIXIN) or onError (other platforms) to the main looper. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(platform);
            if (platform == SHARE_MEDIA.WEIXIN) {
                Map<String, String> profile = new LinkedHashMap<>();
                profile.put("uid", "standin-wx-openid");
                profile.put("name", "微信用户");
                profile.put("iconurl", "");
                profile.put("gender", "男");
                listener.onComplete(platform, ACTION_GET_PROFILE, profile);
            } else {
                listener.onError(platform, ACTION_GET_PROFILE,
                        new UnsupportedOperationException("unsupported platform"));
            }
        });
    }

    /** Nothing to do: the stand-in starts no activity. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Nothing to save. */
    public void onSaveInstanceState(Bundle outState) {
    }
}
