/*
 * Fetches device status by MAC on the IO dispatcher.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.model.DeviceStatusApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

// Returns null when the request fails.
suspend fun fetchDeviceStatus(mac: String): Response<DeviceStatusApiResponse>? =
    withContext(Dispatchers.IO) {
        try {
            ApiClient.apiService.getDeviceStatus(mac)
        } catch (e: Exception) {
            // Only thrown exceptions become null; an HTTP error status still comes back as a
            // non-null Response that the caller must check.
            null
        }
    }
