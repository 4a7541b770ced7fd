package com.renletra.tronsmart.http.retrofit;

import f.MultipartBody;
import f.RequestBody;
import f.ResponseBody;

import i.Call;

import i.p.Body;
import i.p.DELETE;
import i.p.FieldMap;
import i.p.FormUrlEncoded;
import i.p.GET;
import i.p.HeaderMap;
import i.p.Multipart;
import i.p.POST;
import i.p.PUT;
import i.p.Part;
import i.p.QueryMap;
import i.p.Streaming;
import i.p.Url;

import java.util.List;
import java.util.Map;

public interface RetrofitHttpService {

    @POST
    Call<String> post(@Url String path, @Body RequestBody body, @HeaderMap Map<String, String> header);

    @FormUrlEncoded
    @POST
    Call<String> post(@Url String url,
                      @FieldMap Map<String, String> params,
                      @HeaderMap Map<String, String> header);

    @PUT
    Call<String> put(@Url String url, @Body RequestBody body, @HeaderMap Map<String, String> header);

    @DELETE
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

    @FormUrlEncoded
    @POST
    Call<String> postForCustom(@Url String url,
                               @Body RequestBody body,
                               @HeaderMap Map<String, String> header);

}
