// Stand-in for the X5 web engine SDK: the chrome client the app subclasses. The stand-in WebView
// forwards progress and file-chooser events from the platform WebView to it.
package com.tencent.smtt.sdk;

import android.net.Uri;

public class WebChromeClient {

    /** Page load progress, 0..100. */
    public void onProgressChanged(WebView view, int newProgress) {
    }

    /** Legacy single-file chooser hook; never called by the platform WebView of current Android. */
    public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
    }

    /** File chooser; return true to take ownership of the callback (it must then get one value). */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        return false;
    }

    /** Chooser parameters. The stand-in passes null: the app reads nothing from them. */
    public abstract static class FileChooserParams {
    }
}
