/*
 * Callbacks that one download reports through: start, percent progress, the saved file path, and
 * failure.
 */
package com.renletra.tronsmart.http.download;

public interface DownloadListener {
    void onStart();

    void onProgress(int progress);

    void onFinish(String path);

    void onFailure();
}
