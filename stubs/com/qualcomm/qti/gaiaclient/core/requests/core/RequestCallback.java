// Stand-in for the GAIA Client core library's request listener (also imported by the app as
// com.ble.client.core.command.request.callback.RequestCallback): the result, progress or error of one request.
// Java, so that callers may declare the values nullable or not.
package com.qualcomm.qti.gaiaclient.core.requests.core;

public interface RequestCallback<R, P, E> {
    void onProgress(P progress);

    void onComplete(R result);

    void onError(E error);
}
