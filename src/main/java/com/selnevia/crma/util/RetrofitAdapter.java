/*
 * Builds Retrofit services that convert with Jackson over an OkHttp client with fixed read and
 * connect timeouts and a cookie jar persisted in shared preferences. Requests to
 * MOBILE_SERVICE_BASE_URI reuse the client held by the CodeRED singleton once it has one; every
 * other call builds a new client.
 */
package com.selnevia.crma.util;

import android.content.Context;

import com.selnevia.crma.CodeOneConstants;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RetrofitAdapter {
    public static OkHttpClient okHttpClient;
    public static Context context;

    public static RetrofitInterface getRetroInterface(String api) {
        return createRestAdapter(api).create(RetrofitInterface.class);
    }

    public static Retrofit createRestAdapter(String api) {
        boolean sharedClient = api.equalsIgnoreCase(CodeOneConstants.MOBILE_SERVICE_BASE_URI);

        Retrofit.Builder builder = new Retrofit.Builder()
                .client(createOkClient(sharedClient))
                .baseUrl(api)
                .addConverterFactory(JacksonConverterFactory.create());

        return builder.build();
    }

    public static OkHttpClient createOkClient(boolean sharedClient) {
        CodeRED codeRED = CodeRED.getInstance();
        if(codeRED.okClient != null && sharedClient) {
            return codeRED.okClient;
        }

        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        okClientBuilder.readTimeout(CodeOneConstants.TIMEOUT, TimeUnit.MILLISECONDS);
        okClientBuilder.connectTimeout(CodeOneConstants.TIMEOUT, TimeUnit.MILLISECONDS);
        // The cookie persistor is given the static context, so context must be set before the
        // first client is built.
        okClientBuilder.cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context)));

        // Each new client replaces the static okHttpClient, so getOkClient returns the most
        // recently built one, or null before any has been built.
        okHttpClient = okClientBuilder.build();
        return okHttpClient;
    }

    public static OkHttpClient getOkClient() {
        return okHttpClient;
    }
}
