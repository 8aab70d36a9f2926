package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient

import retrofit2.Response

/**
 * Connect device with the given request body
 */
internal suspend fun connectDeviceResponse(body: Map<String, Any>): Response<Map<String, Any>> {
    // No catch here, so network exceptions reach the caller.
    return ApiClient.apiService.connectDevice(body)
}
