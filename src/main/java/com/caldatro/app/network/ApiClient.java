package com.caldatro.app.network;

import android.os.Handler;
import android.os.Looper;

import com.caldatro.app.navigation.AppConstants;

import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

/**
 * The two constructors differ only in the Authorization header. Every request also carries
 * api-version and app-version headers.
 */
public class ApiClient {

    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
    /**
     * This is sent as the app-version header, with AppConstants.BUILD_NUMBER inside the
     * parentheses.
     */
    private static final String userAgent = "Android:2.6.4(" + AppConstants.BUILD_NUMBER + ")";

    private OkHttpClient client;

    ApiClient() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(loggingInterceptor);
        builder.connectTimeout(30, TIMEOUT_UNIT);
        builder.readTimeout(30, TIMEOUT_UNIT);
        builder.writeTimeout(30, TIMEOUT_UNIT);

        builder.addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            request.addHeader("api-version", "1.0.0");
            request.addHeader("app-version", userAgent);
            return chain.proceed(request.build());
        });

        this.client = builder.build();
    }

    ApiClient(String token) {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(loggingInterceptor);
        builder.connectTimeout(30, TIMEOUT_UNIT);
        builder.readTimeout(30, TIMEOUT_UNIT);
        builder.writeTimeout(30, TIMEOUT_UNIT);

        builder.addInterceptor(chain -> {
            Request.Builder request = chain.request().newBuilder();
            // The header is added even when the token is empty, which sends just "Bearer ".
            request.addHeader("Authorization", "Bearer " + token);
            request.addHeader("api-version", "1.0.0");
            request.addHeader("app-version", userAgent);
            return chain.proceed(request.build());
        });

        this.client = builder.build();
    }

    /**
     * A new Retrofit instance is built on every call. Retrofit requires the base URL to end with
     * "/" and throws on an empty or malformed one.
     */
    public <S> S createService(Class<S> serviceClass, String url) {

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(url);
        builder.addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
        builder.client(client);
        // Callbacks touch views: deliver them on the main thread, as Retrofit does on a device.
        builder.callbackExecutor(new Handler(Looper.getMainLooper())::post);
        Retrofit retrofit = builder.build();
        return retrofit.create(serviceClass);
    }
}
