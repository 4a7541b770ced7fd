/*
 * Turns a Retrofit answer into a call on an ICallBack listener. onResponse first logs the exchange
 * through printLog, which also reads the error text of a non-200 answer. It then passes a 200 body
 * to onSuccessful or onSuccessfulForString, as isString picks, or passes the error text to
 * onFailure. onFailure logs the throwable and picks a failure code from its type.
 */
package com.renletra.tronsmart.http.retrofit;

import android.text.TextUtils;

import com.google.gson.Gson;

import com.renletra.tronsmart.utils.log.Logger;

import com.renletra.tronsmart.http.commons.entities.response.base.BaseJson;
import com.renletra.tronsmart.http.proxy.ICallBack;

import okhttp3.Request;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

/**
 * Adapts a Retrofit callback to ICallBack. Each enqueued call gets its own instance. Failures
 * reach the listener as code 2 to 5 for transport errors, or -1 when code() is not 200.
 */
public class RetrofitCallback<T> implements Callback<T> {
    /**
     * When null, both callbacks still log but notify no one.
     */
    public ICallBack mCallback;
    public String mTag;
    public RetrofitProcessor processor;
    /**
     * Only the four-argument constructor sets it; httpRequest passes true just for what == 10.
     */
    public boolean isString;

    public RetrofitCallback(ICallBack callBack,
                            String identity, RetrofitProcessor processor) {
        this.mCallback = callBack;
        this.mTag = identity;
        this.processor = processor;
    }

    /**
     * 打印请求返回日志
     */
    private String printLog(Call<T> call, Response<T> response) {
        // Logs the exchange and returns the text later passed to onFailure. It is empty when code()
        // is 200, or when reading errorBody() throws IOException. Otherwise it is the body from errorBody(),
        // replaced by its msg field when the body contains "isSuccess":false.
        Logger.debug("/*********************************************网络请求结果begin" +
                "*********************************************/");
        Logger.debug(response.toString());
        Logger.debug("------------------HEADERS------------------");
        Logger.debug(call.request().headers().toString());
        Logger.debug("------------------HEADERS------------------");
        Logger.debug("------------------PARAMS------------------");
        // bodyToString never throws: a null request, a missing body or an IOException each becomes
        // a fixed message for the log.
        Logger.debug(bodyToString(call.request()));
        Logger.debug("------------------PARAMS------------------");
        Logger.debug("------------------RESULT------------------");
        String result = "";
        // On 200 the body is only logged and result stays empty; onResponse does not pass result
        // on that path.
        if (response.code() == 200) {
            Logger.debug(response.body() != null ? response.body().toString() : "");
        } else {
            try {
                // An OkHttp response body can be read once, so this text is the only copy kept for
                // onFailure.
                result = response.errorBody() != null ? response.errorBody().string() : "";
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.error(result);
        }
        Logger.debug("------------------RESULT------------------");
        // The match is on exact text, so a body with "isSuccess": false, with a space after the
        // colon, is passed on unchanged.
        if (!TextUtils.isEmpty(result) && result.contains("\"isSuccess\":false")) {
            result = new Gson().fromJson(result, BaseJson.class).getMsg();
        }
        return result;
    }

    public String bodyToString(Request request) {
        try {
            if (request == null) {
                return "request is null";
            }
            if (request.body() == null) {
                return "body is empty";
            }
            Request copy = request.newBuilder().build();
            Buffer buffer = new Buffer();
            // writeTo serializes the body into the in-memory buffer, which is read back as UTF-8.
            copy.body().writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "bodyToString is error";
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Logger.debug("/*********************************************网络请求结果begin" +
                "*********************************************/");
        Logger.debug(call.request().toString());
        Logger.error("------------------RESULT------------------");
        Logger.error(t.getClass().getName());
        Logger.error(t.toString());
        Logger.error("------------------RESULT------------------");
        if (mCallback == null) {
            return;
        }
        // In this order, a failed DNS lookup gives 2, a connect or read timeout gives 3, a refused
        // connection gives 4, and anything else, such as a cancelled call or an SSL error, gives
        // 5.
        if (t instanceof UnknownHostException) {
            mCallback.onFailure(t.toString(), 2);
        } else if (t instanceof TimeoutException || t instanceof SocketTimeoutException) {
            mCallback.onFailure(t.toString(), 3);
        } else if (t instanceof ConnectException) {
            mCallback.onFailure(t.toString(), 4);
        } else {
            mCallback.onFailure(t.toString(), 5);
        }
        Logger.debug("/*********************************************网络请求结果end" +
                "*********************************************/");
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response == null) {
            return;
        }
        // Logging runs before the listener check, so a response is logged even without a listener.
        final String result = printLog(call, response);
        if (mCallback == null) {
            Logger.error("error:deleteCallback is null");
            return;
        }
        // Only exactly 200 counts as success: a 201 or 204 also goes to onFailure with -1.
        if (response.code() == 200) {
            if (isString) {
                // httpRequest builds this class only as RetrofitCallback<String>, with the scalars
                // converter, so the body is a String.
                mCallback.onSuccessfulForString((String) response.body());
            } else {
                mCallback.onSuccessful((String) response.body());
            }
        } else {
            mCallback.onFailure(result, -1);
        }
        Logger.debug("/*********************************************网络请求结果end" +
                "*********************************************/");
    }

    public RetrofitCallback(ICallBack callBack,
                            String identity, RetrofitProcessor processor, boolean isString) {
        this.mCallback = callBack;
        this.mTag = identity;
        this.processor = processor;
        this.isString = isString;
    }
}
