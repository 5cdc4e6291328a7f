/*
 * Callbacks for download progress and final result, with the saved file's path.
 */
package com.dallefen.common.http;

public interface ProgressListener {
    void onPublishProgress(long total, long byteWrite);
    void onComplete(boolean complete, String path);
}
