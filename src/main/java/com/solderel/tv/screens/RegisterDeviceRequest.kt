/*
 * Registers a MAC with the API, returning Unit rather than throwing on failure.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.model.RegisterRequest

suspend fun registerDeviceRequest(mac: String): Any = try {
    ApiClient.apiService.registerDevice(RegisterRequest(mac))
} catch (e: Exception) {
    Unit
}
