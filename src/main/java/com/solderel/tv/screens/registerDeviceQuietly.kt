/*
 * Registers the device by MAC on the IO dispatcher and returns nothing.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.model.RegisterRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Registers the device; any failure is ignored.
suspend fun registerDeviceQuietly(mac: String) {
    withContext(Dispatchers.IO) {
        try {
            // The response is discarded, so HTTP error statuses are ignored along with thrown
            // exceptions.
            ApiClient.apiService.registerDevice(RegisterRequest(mac))
        } catch (e: Exception) {
            Unit
        }
    }
}
