/*
 * Fetches status for a device MAC; any thrown exception yields null, which callers must treat
 * separately from an unsuccessful Response.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.model.DeviceStatusApiResponse

import retrofit2.Response

/**
 * Get device status from backend
 */
internal suspend fun getDeviceStatus(deviceMac: String): Response<DeviceStatusApiResponse>? {
    return try {
        ApiClient.apiService.getDeviceStatus(deviceMac)
    } catch (e: Exception) {
        null
    }
}
