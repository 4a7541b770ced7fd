/*
 * Converts raw string replies from an ICallBack caller into the typed onSuccess and onFailure(int,
 * String) calls that a subclass implements. onSuccessful parses the JSON with Gson into the
 * subclass's type argument. A BaseJson whose isSuccess() is false is sent to failure instead of
 * success. onSuccessfulForString hands the string over unparsed.
 */
package com.renletra.tronsmart.http.proxy;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.renletra.tronsmart.http.commons.entities.response.base.BaseJson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class HttpCallBack<Result> implements ICallBack {
    public static final String TAG = "HttpCallBack";

    public HttpCallBack() {
    }


    public abstract void onFailure(int code, String msg);

    public abstract void onSuccess(Result result);

    /**
     * This swaps the argument order and trims the message, so subclasses only need to implement
     * onFailure(int, String).
     */
    @Override
    public void onFailure(String reason, int responseCode) {
        onFailure(responseCode, reason.trim());
    }

    @Override
    public void onSuccessful(String result) {
        Gson json = new Gson();
        if (!TextUtils.isEmpty(result)) {
            try {
                // A BaseJson whose isSuccess() is false goes to onFailure with code 0, and so does a
                // parse error. An exception from a listener is only logged.
                Object o = json.fromJson(result, HttpCallBack.analysisClassInfo(this));
                if(o instanceof BaseJson){
                    if(((BaseJson)o).isSuccess()){
                        onSuccess((Result) o);
                    }else{
                        onFailure(((BaseJson)o).getMsg(),0);
                    }
                }else
                onSuccess((Result) o);
            } catch (JsonParseException e) {
                Log.e(TAG, "json FromJson failed: " + e);
                onFailure(0, e.toString());
            } catch (Exception e) {
                Log.e(TAG, "json FromJson failed: " + e);
            }
        } else
            onFailure(0, "empty");
    }

    /**
     * 返回的参数是字符串时使用
     */
    @Override
    public void onSuccessfulForString(String result) {
        if (!TextUtils.isEmpty(result)) {
                // The cast is unchecked, so Result must be String, or the subclass's onSuccess
                // throws ClassCastException when it receives the text.
                onSuccess((Result) result);
        } else
            onFailure(0, "empty");
    }

    /**
     * The type argument is read from the runtime class's direct superclass, so the callback must
     * directly extend HttpCallBack<Foo> with a concrete Foo. Otherwise the cast to
     * ParameterizedType fails, and inside onSuccessful that exception is only logged.
     */
    public static Type analysisClassInfo(Object object) {
        return ((ParameterizedType) object.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
