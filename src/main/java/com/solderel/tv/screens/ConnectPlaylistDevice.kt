/*
 * Sends a device MAC and a playlist map to the API to link them.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient

suspend fun connectPlaylistDevice(mac: String, pmap: Map<String, Any?>) =
    ApiClient.apiService.connectDevice(mapOf("mac" to mac, "playlist" to pmap))
