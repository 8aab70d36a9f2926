/*
 * Builds one Retrofit client for the backend API when the object is first used, and exposes it as
 * apiService. Every call goes through one OkHttpClient. That client sets a fixed User-Agent, logs
 * request and response lines, and applies the timeouts.
 */
package com.solderel.tv.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// ════════════════════════════════════════════════════════════════
//  KENAN IPTV — API Client
// ════════════════════════════════════════════════════════════════
object ApiClient {

    /**
     * If the system property is not set, the built-in default is used. Retrofit rejects a base URL
     * whose path does not end in '/', so any override needs the trailing slash.
     */
    private val BASE_URL = System.getProperty("solderel.backend", "https://api.tvbackend.example/")

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent", "SoldeRel-TV/1.0 (Android TV)")
                .build()
            // header() replaces any User-Agent the caller set rather than adding a second one.
            chain.proceed(req)
        }
        .addInterceptor(loggingInterceptor)
        .build()

    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Created once, when the object initialises, and shared by every caller.
     */
    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
