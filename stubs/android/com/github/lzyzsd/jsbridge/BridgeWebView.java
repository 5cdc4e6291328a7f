/*
 * Stand-in for the JS bridge library: a small working bridge between page scripts and native
 * handlers on top of the stand-in WebView.
 *
 * Protocol (all dispatch is synchronous on the calling thread, normally main):
 *
 * Page -> native: the page navigates to
 *     "yy://message/" + URLEncoder.encode(json, "UTF-8")
 *   where json is either a call
 *     {"handlerName":"name","data":"...","callbackId":"id"}   (callbackId optional)
 *   or the answer to a native call
 *     {"responseId":"id","responseData":"..."}
 *   The WebViewClient installed here catches such URLs in shouldOverrideUrlLoading (returns true).
 *   A call goes to the handler registered under handlerName, else to the default handler (ignored
 *   when there is none). When it had a callbackId, the handler's CallBackFunction sends
 *     {"responseId":callbackId,"responseData":data}
 *   otherwise the function does nothing. An answer goes to the CallBackFunction stored by
 *   callHandler under that id, which is then removed. Non-string "data"/"responseData" values
 *   (objects, numbers) reach native as their JSON text.
 *
 * Native -> page: callHandler(name, data, cb) sends
 *     {"handlerName":name,"data":data,"callbackId":"native_cb_N"}   (N = 1, 2, ...; no callbackId
 *   when cb is null). Every native message (calls and replies) is delivered by
 *     loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative('" + escaped + "');")
 *   where escaped is the JSON text with \ -> \\, ' -> \', " -> \", newline -> \n, CR -> \r.
 *   A null data is sent as JSON null.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    private static final String SCHEME = "yy://";
    private static final String MESSAGE_PREFIX = "yy://message/";
    private static final String JS_DISPATCH = "javascript:WebViewJavascriptBridge._handleMessageFromNative('%s');";

    private final Map<String, BridgeHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, CallBackFunction> pendingCallbacks = new ConcurrentHashMap<>();
    private final AtomicInteger callbackSeq = new AtomicInteger();
    private BridgeHandler defaultHandler;
    private int progress;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new BridgeClient());
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handlerName == null) return;
        if (handler == null) handlers.remove(handlerName);
        else handlers.put(handlerName, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        this.defaultHandler = handler;
    }

    /** Only keeps the value (the page progress reported by the chrome client). */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** Calls a page-side handler; cb (may be null) receives the page's responseData. */
    public void callHandler(String handlerName, String data, CallBackFunction cb) {
        try {
            JSONObject msg = new JSONObject();
            msg.put("handlerName", handlerName);
            msg.put("data", data == null ? JSONObject.NULL : data);
            if (cb != null) {
                String id = "native_cb_" + callbackSeq.incrementAndGet();
                pendingCallbacks.put(id, cb);
                msg.put("callbackId", id);
            }
            sendToPage(msg);
        } catch (JSONException e) {
            Log.e(TAG, "callHandler failed", e);
        }
    }

    private void sendToPage(JSONObject msg) {
        final String url = String.format(JS_DISPATCH, escape(msg.toString()));
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrl(url);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> loadUrl(url));
        }
    }

    private static String escape(String json) {
        return json.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /** Handles a "yy://" URL from the page; returns true when it was a bridge URL. */
    private boolean handleBridgeUrl(String url) {
        if (url == null || !url.startsWith(SCHEME)) return false;
        if (!url.startsWith(MESSAGE_PREFIX)) return true;
        try {
            String json = URLDecoder.decode(url.substring(MESSAGE_PREFIX.length()), "UTF-8");
            dispatch(new JSONObject(json));
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(TAG, "bad bridge message: " + url, e);
        }
        return true;
    }

    private void dispatch(JSONObject msg) {
        String responseId = optString(msg, "responseId");
        if (responseId != null) {
            CallBackFunction cb = pendingCallbacks.remove(responseId);
            if (cb != null) cb.onCallBack(optString(msg, "responseData"));
            return;
        }
        final String callbackId = optString(msg, "callbackId");
        CallBackFunction reply = data -> {
            if (callbackId == null) return;
            try {
                JSONObject resp = new JSONObject();
                resp.put("responseId", callbackId);
                resp.put("responseData", data == null ? JSONObject.NULL : data);
                sendToPage(resp);
            } catch (JSONException e) {
                Log.e(TAG, "reply failed", e);
            }
        };
        String name = optString(msg, "handlerName");
        BridgeHandler handler = name == null ? null : handlers.get(name);
        if (handler == null) handler = defaultHandler;
        if (handler != null) handler.handler(optString(msg, "data"), reply);
    }

    /** The value as text (JSON text for objects/arrays/numbers), null when absent or JSON null. */
    private static String optString(JSONObject o, String key) {
        Object v = o.opt(key);
        return (v == null || v == JSONObject.NULL) ? null : v.toString();
    }

    private class BridgeClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
            return handleBridgeUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request) {
            return request != null && request.getUrl() != null
                    && handleBridgeUrl(request.getUrl().toString());
        }
    }
}
