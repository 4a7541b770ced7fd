package com.renletra.tronsmart.http.proxy;

import com.renletra.tronsmart.http.download.DownloadListener;

import java.util.Map;

/**
 * Transport contract that HttpHelper forwards every call to. The two post overloads differ only in
 * the third parameter's static type, so a null there must be cast to choose one.
 */
public interface IHttpProcessor {
    void get(String url,String tag,Map<String,String> params, Map<String, String> headers, ICallBack callBack);

    void post(String url,String tag,Map<String,String> params,Map<String,String> headers, ICallBack callBack);

    void post(String url,String tag,Object body,Map<String,String> headers, ICallBack callBack);

    void delete(String url,String tag,Map<String,String> params,Map<String,String> headers, ICallBack callBack);

    void put(String url,String tag,Map<String,String> params,Map<String,String> headers, ICallBack callBack);

    void upload(String url,String tag,Object body,Map<String,String> headers, ICallBack callBack);

    void download(String url,String tag,Map<String,String> params,Map<String,String> headers, DownloadListener downloadListener);

    void getString(String url, String tag, Map<String, String> params, Map<String, String> headers, ICallBack callBack);
}
