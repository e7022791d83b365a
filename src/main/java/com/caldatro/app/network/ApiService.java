package com.caldatro.app.network;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Paths are relative to the base URL passed to ApiClient.createService.
 */
public interface ApiService {

    @GET
    Call<ResponseBody> get(@Url String path);

    @GET
    Call<ResponseBody> getWithQuery(@Url String path,
                          @QueryMap Map<String, Object> query);

    @FormUrlEncoded
    @POST
    Call<ResponseBody> postForm(@Url String path,
                      @FieldMap Map<String, Object> fields);

    @POST
    Call<ResponseBody> postJson(@Url String path,
                      @Body JsonObject json);

    @POST
    Call<ResponseBody> postEmpty(@Url String path);

    /**
     * The names end in [] so the server can read repeated keys as arrays. Values are passed
     * already encoded.
     */
    @GET
    Call<ResponseBody> getFiltered(@Url String path,
                         @Query(value = "filtering[]", encoded = true) List<String> arrFiltering,
                         @Query(value = "categories[]", encoded = true) List<String> arrCategories,
                         @QueryMap(encoded = true) Map<String, Object> query);
}
