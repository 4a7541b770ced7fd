/*
 * Receives a request's outcome as raw text: either a failure message with a code, or the response
 * string.
 */
package com.renletra.tronsmart.http.proxy;

public interface ICallBack {
    void onFailure(String errMsg, int responseCode);

    void onSuccessful(String result);

    void onSuccessfulForString(String result);
}
