/*
 * Sends the MAC and a playlist map to the API's connect-device endpoint, returning the raw
 * response.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient

import retrofit2.Response

suspend fun connectDeviceWith(mac: String, pmap: Map<String, Any?>): Response<Map<String, Any>> =
    ApiClient.apiService.connectDevice(mapOf("mac" to mac, "playlist" to pmap))
