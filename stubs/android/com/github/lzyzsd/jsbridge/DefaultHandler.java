// Stand-in for the JS bridge library: handler for messages no registered handler takes. It replies
// with an empty string (the reply goes out only when the page asked for one).
package com.github.lzyzsd.jsbridge;

public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("");
        }
    }
}
