/*
 * Transport operations that HttpHelper forwards to. Each takes a tag, a URL and headers and
 * reports through an ICallBack, except download, which reports to a DownloadListener.
 */
package com.renletra.tronsmart.http.proxy;

import com.renletra.tronsmart.http.download.DownloadListener;

import java.util.Map;

public interface IHttpProcessor {
    void get(String tag,String url,Map<String,String> params, Map<String, String> headers, ICallBack callBack);

    void post(String tag,String url,Map<String,String> params,Map<String,String> headers, ICallBack callBack);

    /**
     * This overload takes an arbitrary body object instead of a params map, and upload has the
     * same shape.
     */
    void post(String tag,String url,Object body,Map<String,String> headers, ICallBack callBack);

    void delete(String tag,String url,Map<String,String> params,Map<String,String> headers, ICallBack callBack);

    void put(String tag,String url,Map<String,String> params,Map<String,String> headers, ICallBack callBack);

    void upload(String tag,String url,Object body,Map<String,String> headers, ICallBack callBack);

    void download(String tag,String url,Map<String,String> params,Map<String,String> headers, DownloadListener downloadListener);

    void getString(String tag, String url, Map<String, String> params, Map<String, String> headers, ICallBack callBack);
}
