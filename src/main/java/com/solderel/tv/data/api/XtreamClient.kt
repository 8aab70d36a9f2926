/*
 * Holds a separate OkHttpClient without logging. It uses a fixed User-Agent string that differs
 * from IptvHttpClient's.
 */
package com.solderel.tv.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * مطابق IPTV Smarters Pro — OkHttp client
 * مع User-Agent
 */
object XtreamClient {
    /**
     * Connect and read timeouts are longer than in the other two clients.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(40, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", "IPTV Smarters Pro")
                .build()
            chain.proceed(request)
        }
        .build()

    val client: OkHttpClient = okHttpClient
}
