// Stand-in for the JS bridge library: a reply channel (native -> page, or page -> native).
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
