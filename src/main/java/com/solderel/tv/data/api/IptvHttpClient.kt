/*
 * Provides one OkHttpClient, built lazily, for playlist and stream requests. It sets a fixed
 * User-Agent on every request and retries when a connection fails. It also logs request and
 * response lines and uses the same timeouts as ApiClient.
 */
package com.solderel.tv.data.api

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * IPTV Smarters Pro–compatible OkHttp client (User-Agent header + retries + timeouts).
 */
object IptvHttpClient {

    private const val USER_AGENT = "IPTVSmartersPro"

    /**
     * by lazy is synchronized by default, so the client is built once, on first access, even when
     * several threads reach it together.
     */
    val instance: OkHttpClient by lazy {
        val log = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor(UserAgentInterceptor())
            .addInterceptor(log)
            .build()
    }

    private class UserAgentInterceptor : Interceptor {
        /**
         * header() overwrites any User-Agent already on the request, so callers cannot change it
         * through this client.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
                .newBuilder()
                .header("User-Agent", USER_AGENT)
                .build()
            return chain.proceed(request)
        }
    }
}
