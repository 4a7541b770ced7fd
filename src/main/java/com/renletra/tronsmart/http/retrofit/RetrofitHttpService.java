/*
 * Declares the Retrofit endpoints that RetrofitProcessor calls. Each method takes its address
 * through @Url, so an absolute url replaces the builder's base URL. Every method but download
 * answers with the body as a String.
 */
package com.renletra.tronsmart.http.retrofit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import java.util.List;
import java.util.Map;

public interface RetrofitHttpService {

    @POST
    Call<String> post(@Url String path, @Body RequestBody body, @HeaderMap Map<String, String> header);

    /**
     * Sends params as form fields in the body, e.g. {a=1, b=2} becomes a=1&b=2.
     */
    @FormUrlEncoded
    @POST
    Call<String> post(@Url String url,
                      @FieldMap Map<String, String> params,
                      @HeaderMap Map<String, String> header);

    @PUT
    Call<String> put(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> header);

    @HTTP(method = "DELETE", hasBody = true)
    Call<String> delete(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> header);

    @Multipart
    @POST
    Call<String> upload(@Url String url,
                        @Part List<MultipartBody.Part> partList,
                        @HeaderMap Map<String, String> header);

    @GET
    @Streaming
    Call<ResponseBody> download(@Url String path, @QueryMap Map<String, String> params,
                                @HeaderMap Map<String, String> header);

    @GET
    Call<String> get(@Url String url,
                     @QueryMap Map<String, String> params,
                     @HeaderMap Map<String, String> header);

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @POST
    Call<String> postForCustom(@Url String url,
                               @Body RequestBody body,
                               @HeaderMap Map<String, String> header);

}
