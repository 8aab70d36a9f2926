/*
 * Asks the API to import an M3U URL; any exception yields Unit.
 */
package com.solderel.tv.screens

import com.solderel.tv.data.api.ApiClient

suspend fun importM3uPlaylist(url: String): Any = try {
    ApiClient.apiService.importM3u(mapOf("url" to url))
} catch (e: Exception) {
    Unit
}
