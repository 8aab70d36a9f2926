package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.model.RegisterRequest

/**
 * Register device with backend; yields Unit when the call fails
 */
internal suspend fun registerDevice(deviceMac: String): Any? {
    // Any Exception becomes Unit, so callers must check for Unit rather than null.
    return try {
        val request = RegisterRequest(deviceMac)
        ApiClient.apiService.registerDevice(request)
    } catch (e: Exception) {
        Unit
    }
}
