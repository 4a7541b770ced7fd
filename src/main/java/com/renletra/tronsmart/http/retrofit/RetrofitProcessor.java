/*
 * Builds one OkHttp client and Retrofit service, then turns interface calls into Retrofit
 * requests. Every public request method except download funnels into httpRequest with a what code
 * that picks the service method and body encoding. httpRequest wraps the listener in a
 * RetrofitCallback, enqueues the call and records it under its tag. download goes straight to the
 * service and hands the response to DownloadUtil on a new thread. Each request uses the service
 * that the constructor builds.
 */
package com.renletra.tronsmart.http.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import com.renletra.tronsmart.http.Tls12SocketFactory;
import static com.renletra.tronsmart.http.BizInterfaceKt.HOST;
import com.renletra.tronsmart.http.download.DownloadListener;
import com.renletra.tronsmart.http.download.DownloadUtil;
import com.renletra.tronsmart.http.proxy.ICallBack;
import com.renletra.tronsmart.http.proxy.IHttpProcessor;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Protocol;
import okhttp3.TlsVersion;

/**
 * Requests are stored in mRequestMap under the caller's tag, so cancelRequest can find and
 * cancel them by that tag.
 */
public class RetrofitProcessor implements IHttpProcessor {

    public RetrofitHttpService service;

    public Map<String, Call> mRequestMap;

    public RetrofitProcessor(Context context) {
        try {
            // 使用系统默认的证书校验
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore loads the platform's default CAs; the first manager returned is
            // taken as the X509 one for both the SSL context and OkHttp.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final TrustManager[] trustManagers = new TrustManager[]{trustManager};
            final ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .build();
            List<ConnectionSpec> specList = new ArrayList<>();
            specList.add(cs);
            specList.add(ConnectionSpec.COMPATIBLE_TLS);
            specList.add(ConnectionSpec.CLEARTEXT);

            final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());
            final javax.net.ssl.SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            OkHttpClient.Builder builder = initOkHttpClient();
            // OkHttp takes the same trust manager that the SSL context was built with, alongside
            // the wrapped factory.
            builder.sslSocketFactory(new Tls12SocketFactory(sslSocketFactory), trustManager);
            // Only HTTP/1.1 is offered, so HTTP/2 is never negotiated over TLS.
            builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            builder.connectionSpecs(specList);
            OkHttpClient client = builder.build();
            Retrofit.Builder retrofit = new Retrofit.Builder();
            retrofit.baseUrl("https://api.example");
            retrofit.client(client);
            // Answers reach the callers on the main thread, as Retrofit's Android platform does (and on any JVM).
            retrofit.callbackExecutor(new Handler(Looper.getMainLooper())::post);
            // The calls ask for the body as a String: the scalars converter hands it over as text.
            retrofit.addConverterFactory(ScalarsConverterFactory.create());
            // Retrofit asks the converters in the order they were added, so scalars takes the
            // String calls and Gson takes other types.
            retrofit.addConverterFactory(GsonConverterFactory.create());
            service = retrofit.build().create(RetrofitHttpService.class);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    public Lock lock = new ReentrantLock();

    /**
     * Timeouts are 15 s to connect and 30 s for each read or write; hitting one reaches
     * RetrofitCallback as a SocketTimeoutException, code 3. Failed connections are retried on
     * another route.
     */
    private OkHttpClient.Builder initOkHttpClient() {
        OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
        okHttpClient.connectTimeout(15L, TimeUnit.SECONDS);
        okHttpClient.readTimeout(30L, TimeUnit.SECONDS);
        okHttpClient.writeTimeout(30L, TimeUnit.SECONDS);
        okHttpClient.retryOnConnectionFailure(true);
        return okHttpClient;
    }

    /**
     * 添加请求
     *
     * @param tag
     *            保存的 tag ,取消时按它查找对应请求
     */
    public synchronized void addRequest(String tag, Call method) {
        // Synchronized with cancelRequest on this processor. The map is created on first use, even
        // when tag is null and nothing is stored.
        if (mRequestMap == null) {
            mRequestMap = new HashMap<>();
        }

        if (tag == null) {
            return;
        }
        mRequestMap.put(tag, method);
    }

    /**
     * 移除请求
     *
     * @param tag
     *            保存的 tag ,将对应方法移除
     */
    public synchronized void cancelRequest(String tag) {
        if (mRequestMap != null && tag != null) {

            // Matches are collected first and removed after the loop, because removing from the
            // HashMap while iterating its keySet would throw ConcurrentModificationException. Keys
            // are unique, so at most one call is cancelled: with {a, b} and tag a, a's call is
            // cancelled and removed, and b stays.
            List<String> strings = new ArrayList<>();
            for (String t : mRequestMap.keySet()) {
                if (tag.equals(t)) {
                    mRequestMap.get(t).cancel();
                    strings.add(tag);
                }
            }
            for (String t : strings) {
                mRequestMap.remove(t);
            }
        }
    }

    @Override
    public void delete(final String tag, final String url,
                       Map<String, String> paramsMap, Map<String, String> header,
                       ICallBack callBack) {

        // what 3 sends paramsMap as a JSON body on an HTTP DELETE.
        httpRequest(tag, url, paramsMap, header, callBack, 3);
    }

    @Override
    public void download(String tag, String url,
                         Map<String, String> paramsMap, Map<String, String> header,
                         final DownloadListener callBack) {
        // This call is not added to mRequestMap, so cancelRequest cannot stop a download.
        service.download(url, paramsMap, header)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Callbacks run on the main thread, so the body is read and written on a
                        // new thread; every response, whatever its code, goes to FileDownloadRun.
                        new Thread(new DownloadUtil.FileDownloadRun(response, callBack)).start();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        callBack.onFailure();
                    }
                });
    }

    @Override
    public void get(String tag, String url,
                    Map<String, String> paramsMap, Map<String, String> header,
                    ICallBack callBack) {
        httpRequest(tag, url, paramsMap, header, callBack, 0);
    }

    @Override
    public void getString(String tag, String url, Map<String, String> paramsMap, Map<String, String> header, ICallBack callBack) {
        // Same GET as get, but a 200 body reaches onSuccessfulForString through the callback built
        // with isString true.
        httpRequest(tag, url, paramsMap, header, callBack, 10);
    }

    /**
     * @param what           0为GET，1为POST，2为PUT,3 为 Delete
     */
    public void httpRequest(String tag, String url,
                            Object paramsMap, Map<String, String> header,
                            ICallBack callBack, int what) {
        // Setting: -Dapi.base=http://127.0.0.1:PORT sends the calls for the code's host to a stand-in.
        url = url.replace(HOST, System.getProperty("api.base", HOST));
        Call<String> method = null;
        RetrofitCallback<String> callback = new
                RetrofitCallback<>(callBack, tag, this);
        switch (what) {
            case 0:
                // For what 0, 1 and 10, paramsMap must be a Map<String, String>; its entries
                // become the query or form values.
                method = service.get(url, (Map<String, String>) paramsMap, header);
                break;
            case 1:
                method = service.post(url, (Map<String, String>) paramsMap, header);
                break;
            case 2: {
                // Gson turns the map into a JSON object, e.g. {id=7} becomes {"id":"7"}, which is
                // sent with Content-Type application/json.
                String json = new Gson().toJson(paramsMap);
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                method = service.put(url, body, header);
                break;
            }
            case 3: {
                String json = new Gson().toJson(paramsMap);
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                method = service.delete(url, body, header);
                break;
            }
            case 8: {
                break;
            }
            case 9: {
                String json = "";
                // A String is taken as ready JSON text; passing it to Gson would instead quote and
                // escape it into a single JSON string literal.
                if (paramsMap instanceof String) {
                    json = (String) paramsMap;
                } else {
                    json = new Gson().toJson(paramsMap);
                }
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json);
                method = service.post(url, body, header);
                break;
            }
            case 10: {
                method = service.get(url, (Map<String, String>) paramsMap, header);
                break;
            }
        }
        // With no call built, for a what that has no case, nothing is enqueued or recorded and the
        // listener is never called.
        if (method != null) {
            if (what == 10) {
                method.enqueue(new RetrofitCallback<String>(callBack, tag, this, true));
            } else {
                method.enqueue(callback);
            }
            // The call is registered after enqueue under tag, so cancelRequest(tag)
            // reaches only the latest call made for that tag.
            this.addRequest(tag, method);
        }

    }

    @Override
    public void post(String tag, String url,
                     Map<String, String> paramsMap, Map<String, String> header, ICallBack callBack) {
        // Form-encoded POST: the map's entries become the body's fields.
        httpRequest(tag, url, paramsMap, header, callBack, 1);
    }

    @Override
    public void put(String tag, String url, Map<String, String> paramsMap, Map<String, String> header, ICallBack callBack) {
        // PUT with the map sent as a JSON body.
        httpRequest(tag, url, paramsMap, header, callBack, 2);
    }

    @Override
    public void upload(String tag, String url, Object body,
                       Map<String, String> header, ICallBack callBack) {
        httpRequest(tag, url, body, header, callBack, 8);
    }

    @Override
    public void post(String tag, String url, Object body, Map<String, String> header, ICallBack callBack) {
        // JSON POST; body may be ready JSON text or any object Gson can serialize.
        httpRequest(tag, url, body, header, callBack, 9);
    }

}
