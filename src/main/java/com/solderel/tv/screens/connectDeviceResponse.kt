/*
 * Runs the connect-device call on the IO dispatcher and returns the raw Retrofit response;
 * exceptions are not caught here.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

suspend fun connectDeviceResponse(body: Map<String, Any>): Response<Map<String, Any>> =
    withContext(Dispatchers.IO) {
        ApiClient.apiService.connectDevice(body)
    }
