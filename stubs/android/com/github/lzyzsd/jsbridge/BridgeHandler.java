// Stand-in for the JS bridge library: a native handler for messages sent by the page.
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {
    /** data: the message data (may be null); function: replies to the page (no-op if no reply asked). */
    void handler(String data, CallBackFunction function);
}
