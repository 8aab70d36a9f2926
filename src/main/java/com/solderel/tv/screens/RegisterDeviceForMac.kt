/*
 * Sends a registration request for the MAC and swallows any exception, then returning Unit.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.model.RegisterRequest

suspend fun registerDeviceForMac(mac: String) = try { ApiClient.apiService.registerDevice(RegisterRequest(mac)) } catch (e: Exception) { Unit }
