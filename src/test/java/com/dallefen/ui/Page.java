package com.dallefen.ui;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.URLEncoder;

import org.json.JSONObject;

/** Plays the web page on the other side of the JS bridge stand-in. */
final class Page {
    private Page() {
    }

    /** The page calls a native handler with data, asking for a reply under callback id c1. */
    static void call(WebView webView, String handler, String data) throws Exception {
        send(webView, new JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "c1"));
    }

    /** The page answers the native call that had this callback id. */
    static void answer(WebView webView, String callbackId, String data) throws Exception {
        send(webView, new JSONObject().put("responseId", callbackId).put("responseData", data));
    }

    private static void send(WebView webView, JSONObject message) throws Exception {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "yy://message/" + URLEncoder.encode(message.toString(), "UTF-8"));
    }

    /** The last message native sent to the page, or null when none. */
    static JSONObject lastMessage(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        String prefix = "javascript:WebViewJavascriptBridge._handleMessageFromNative('";
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        String escaped = url.substring(prefix.length(), url.length() - "');".length());
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            if (c == '\\') {
                c = escaped.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            json.append(c);
        }
        return new JSONObject(json.toString());
    }
}
