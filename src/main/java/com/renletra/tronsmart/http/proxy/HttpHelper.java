/*
 * Forwards every IHttpProcessor request to the processor installed through init, behind a
 * singleton obtained with obtain(). Its static helpers turn an object into a Map<String, String>
 * by calling its public getters, which fits the params argument of the request methods.
 */
package com.renletra.tronsmart.http.proxy;

import com.renletra.tronsmart.http.download.DownloadListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper implements IHttpProcessor {

    /**
     * The field is static, so it is shared process-wide. init must run before any request method,
     * or the forwarding calls throw NullPointerException.
     */
    public static IHttpProcessor mHttpProcessor;

    public static HttpHelper obtain() {
        return SingleHolder.instance;
    }

    /**
     * The holder is initialized on first use, which creates the instance that obtain() returns.
     */
    public static class SingleHolder{
        public static HttpHelper instance = new HttpHelper();
    }

    private HttpHelper() {
    }

    /**
     * This assigns the static field through the instance, so a later init replaces the processor
     * for all callers.
     */
    public void init(IHttpProcessor httpProcessor) {
        this.mHttpProcessor = httpProcessor;
    }


    @Override
    public void get(String tag, String url, Map<String, String> params, Map<String, String> headers, ICallBack callBack) {
        mHttpProcessor.get(tag, url,params, headers, callBack);
    }

    @Override
    public void post(String tag, String url, Map<String, String> params, Map<String, String> headers, ICallBack callBack) {
        mHttpProcessor.post(tag, url,params, headers, callBack);
    }

    @Override
    public void post(String tag, String url, Object body, Map<String, String> headers, ICallBack callBack) {
        mHttpProcessor.post(tag, url,body, headers, callBack);
    }

    @Override
    public void delete(String tag, String url, Map<String, String> params, Map<String, String> headers, ICallBack callBack) {
        mHttpProcessor.delete(tag, url,params, headers, callBack);
    }

    @Override
    public void put(String tag, String url, Map<String, String> params, Map<String, String> headers, ICallBack callBack) {
        mHttpProcessor.put(tag, url,params, headers, callBack);
    }

    @Override
    public void upload(String tag, String url, Object body, Map<String, String> headers, ICallBack callBack) {
        mHttpProcessor.upload(tag, url,body, headers, callBack);
    }

    @Override
    public void download(String tag, String url, Map<String, String> params, Map<String, String> headers, DownloadListener downloadListener) {
        mHttpProcessor.download(tag, url,params, headers, downloadListener);

    }

    /**
     * 返回的数据是字符串类型时使用
     */
    @Override
    public void getString(String tag, String url, Map<String, String> params, Map<String, String> headers, ICallBack callBack) {
        mHttpProcessor.getString(tag, url, params, headers, callBack);
    }

    /**
     * 反射获取 Map
     * @param allFields 是否包含空值
     */
    public static Map<String,String> getFieldsValue2Map(Object object, boolean allFields) {
        // A null object gives an empty map. A Map is returned as the same object through an
        // unchecked cast, so its values may not be Strings. Any other object goes through its
        // getters.
        if(object==null)
        return new HashMap<>();
        else if(object instanceof Map)
            return (Map) object;
        else
            return getStrVal2Map( object,allFields);
    }

    /**
     * 反射获取类的字段和值
     * @return 可能会抛null指针异常
     */
    public static Map<String, String> getStrVal2Map(Object object,boolean allFields) {
        Map<String, String> map=new HashMap();
        // getMethods includes inherited public methods, so Object's getClass is invoked too, and
        // its Class result fails isBelongCustomEntity and is dropped.
        Method[] methods = object.getClass().getMethods();
        // 遍历所有公共方法
        for (Method method : methods) {
            // For an APPInfo with a null version, getVersion returns "", so the entry version → ""
            // still appears.
            String methodName = method.getName();
            // Boolean getters named isX count too, e.g. isForcedUpdate gives forcedUpdate.
            int prefix = methodName.startsWith("get") ? 3 : methodName.startsWith("is") ? 2 : 0;
            if (prefix > 0) {// 过滤出get方法
                try {
                    // 得到methodName对应的值
                    Object val = method.invoke(object);
                    // Lower-cases the letter after "get" or "is", e.g. getSerialNumber becomes
                    // serialNumber.
                    String key = methodName.substring(prefix, prefix + 1).toLowerCase() + methodName.substring(prefix + 1);
                    // A null value also fails isBelongCustomEntity, so it never reaches the map.
                    if (isBelongCustomEntity(val))
                        if (allFields) {
                            map.put(key, val != null ? val.toString() : "");
                        }else if(val!=null)
                            map.put(key,val.toString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * @return String 和基本包装类型返回true
     */
    public static boolean isBelongCustomEntity(Object val) {
        // Boxed primitives from invoke arrive as these wrapper types. Short, Byte and Character
        // values return false, so getters of those types are skipped.
        if(val instanceof String)
            return true;
        if(val instanceof Integer)
            return true;
        if(val instanceof Double)
            return true;
        if(val instanceof Float)
            return true;
        if(val instanceof Long)
            return true;
        if(val instanceof Boolean)
            return true;
        return false;
    }
}
