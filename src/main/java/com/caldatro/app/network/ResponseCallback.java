package com.caldatro.app.network;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Outcome of one ApiRequest. Transport errors and cancellations arrive through onJsonError.
 */
public interface ResponseCallback {

    void onSuccess(Response<ResponseBody> response, String service);

    void onFailure(Response<ResponseBody> r, String service);

    void onJsonError(JsonObject errorJson, String service);
}
