package com.caldatro.app.network;

import com.google.gson.JsonObject;

import e.d0;

import retrofit2.Response;

/**
 * Outcome of one ApiRequest. Transport errors and cancellations arrive through onJsonError.
 */
public interface ResponseCallback {

    void onSuccess(Response<d0> response, String service);

    void onFailure(Response<d0> r, String service);

    void onJsonError(JsonObject errorJson, String service);
}
