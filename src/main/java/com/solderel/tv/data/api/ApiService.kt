/*
 * Declares the backend endpoints as suspend Retrofit calls, resolved against ApiClient's base URL.
 * Each returns a Response, so an HTTP error status reaches the caller as a value to check; a
 * network failure still throws. The untyped Map bodies and results go through Gson. This means a
 * JSON number in a Map<String, Any> result comes back as a Double.
 */
package com.solderel.tv.data.api

import com.solderel.tv.data.model.DeviceStatusApiResponse
import com.solderel.tv.data.model.GeoPriceResponse
import com.solderel.tv.data.model.RegisterRequest
import com.solderel.tv.data.model.RegisterResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {

    @POST("api/tv/register")
    suspend fun registerDevice(@Body body: RegisterRequest): Response<RegisterResponse>

    @POST("api/tv/connect")
    suspend fun connectDevice(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<Map<String, @JvmSuppressWildcards Any>>

    @POST("api/tv/disconnect")
    suspend fun disconnectDevice(@Body body: Map<String, String>): Response<Map<String, Boolean>>

    @POST("api/tv/version")
    suspend fun reportVersion(@Body body: Map<String, String>): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * Retrofit URL-encodes the mac value before putting it into the path segment.
     */
    @GET("api/tv/status/{mac}")
    suspend fun getDeviceStatus(@Path("mac") mac: String): Response<DeviceStatusApiResponse>

    @GET("api/tv/geo-price")
    suspend fun getGeoPrice(): Response<GeoPriceResponse>

    @POST("api/tv/device-reset")
    suspend fun deviceReset(@Body body: Map<String, String>): Response<Map<String, Boolean>>

    /**
     * With Response<Unit>, the response body is discarded, so only the status code and headers
     * reach the caller.
     */
    @POST("api/tv/m3u/import")
    suspend fun importM3u(@Body body: Map<String, String>): Response<Unit>

    @POST("api/tv/verify-purchase")
    suspend fun verifyPurchase(@Body body: Map<String, String>): Response<Map<String, @JvmSuppressWildcards Any>>

    /**
     * تفعيل الاشتراك بعد نجاح الدفع عبر Amazon IAP.
     */
    @POST("api/tv/amazon/mark-paid")
    suspend fun amazonMarkPaid(@Body body: Map<String, String>): Response<Map<String, @JvmSuppressWildcards Any>>

    /** AI Magic Chat — يعيد رسالة ونيّة وكلمات بحث. */
    @POST("api/magic-chat")
    suspend fun magicChat(@Body body: Map<String, @JvmSuppressWildcards Any>): Response<MagicChatResponse>
}
