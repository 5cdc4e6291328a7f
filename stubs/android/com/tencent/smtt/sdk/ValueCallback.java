// Stand-in for the X5 web engine SDK: the value callback type, here simply the platform one.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
