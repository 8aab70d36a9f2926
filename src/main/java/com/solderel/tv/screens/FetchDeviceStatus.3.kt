/*
 * Fetches device status by MAC, returning null whenever the call throws.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient

suspend fun fetchDeviceStatus(mac: String) = try { ApiClient.apiService.getDeviceStatus(mac) } catch (e: Exception) { null }
