/*
 * Fetches a device's status by MAC, returning null instead of throwing when the call fails.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.model.DeviceStatusApiResponse
import retrofit2.Response

suspend fun fetchDeviceStatus(mac: String): Response<DeviceStatusApiResponse>? = try {
    ApiClient.apiService.getDeviceStatus(mac)
} catch (e: Exception) {
    null
}
