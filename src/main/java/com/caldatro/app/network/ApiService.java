package com.caldatro.app.network;

import com.google.gson.JsonObject;

import e.d0;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.x.a_2;
import retrofit2.x.d_2;
import retrofit2.x.e_2;
import retrofit2.x.f_2;
import retrofit2.x.m;
import retrofit2.x.r;
import retrofit2.x.s;
import retrofit2.x.v;

/**
 * Paths are relative to the base URL passed to ApiClient.createService.
 */
public interface ApiService {

    @f_2
    Call<d0> get(@v String path);

    @f_2
    Call<d0> getWithQuery(@v String path,
                          @s Map<String, Object> query);

    @e_2
    @m
    Call<d0> postForm(@v String path,
                      @d_2 Map<String, Object> fields);

    @m
    Call<d0> postJson(@v String path,
                      @a_2 JsonObject json);

    @m
    Call<d0> postEmpty(@v String path);

    /**
     * The names end in [] so the server can read repeated keys as arrays. Values are passed
     * already encoded.
     */
    @f_2
    Call<d0> getFiltered(@v String path,
                         @r(value = "filtering[]", encoded = true) List<String> arrFiltering,
                         @r(value = "categories[]", encoded = true) List<String> arrCategories,
                         @s(encoded = true) Map<String, Object> query);
}
