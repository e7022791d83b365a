package com.caldatro.app.network;

import com.caldatro.app.navigation.AppConstants;

import e.a0;
import e.i0.a_2;
import e.x;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

/**
 * The two constructors differ only in the Authorization header. Every request also carries
 * api-version and app-version headers.
 */
public class ApiClient {

    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
    /**
     * This is sent as the app-version header, with AppConstants.DEFAULT_LIMIT inside the
     * parentheses.
     */
    private static final String userAgent = "Android:2.6.4(" + AppConstants.DEFAULT_LIMIT + ")";

    private x client;

    ApiClient() {

        a_2 loggingInterceptor = new a_2();
        loggingInterceptor.a(a_2.a_3.BASIC);

        x.b_2 builder = new x.b_2();
        builder.a(loggingInterceptor);
        builder.a(30, TIMEOUT_UNIT);
        builder.b(30, TIMEOUT_UNIT);
        builder.c(30, TIMEOUT_UNIT);

        builder.a(chain -> {
            a0.a_2 request = chain.request().f();
            request.a("api-version", "1.0.0");
            request.a("app-version", userAgent);
            return chain.a(request.a());
        });

        this.client = builder.a();
    }

    ApiClient(String token) {

        a_2 loggingInterceptor = new a_2();
        loggingInterceptor.a(a_2.a_3.BASIC);

        x.b_2 builder = new x.b_2();
        builder.a(loggingInterceptor);
        builder.a(30, TIMEOUT_UNIT);
        builder.b(30, TIMEOUT_UNIT);
        builder.c(30, TIMEOUT_UNIT);

        builder.a(chain -> {
            a0.a_2 request = chain.request().f();
            // The header is added even when the token is empty, which sends just "Bearer ".
            request.a("Authorization", "Bearer " + token);
            request.a("api-version", "1.0.0");
            request.a("app-version", userAgent);
            return chain.a(request.a());
        });

        this.client = builder.a();
    }

    /**
     * A new Retrofit instance is built on every call. Retrofit requires the base URL to end with
     * "/" and throws on an empty or malformed one.
     */
    public <S> S createService(Class<S> serviceClass, String url) {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        builder.a(retrofit2.w.a.a_2.a());
        builder.a(client);
        Retrofit retrofit = builder.a();
        return retrofit.create(serviceClass);
    }
}
