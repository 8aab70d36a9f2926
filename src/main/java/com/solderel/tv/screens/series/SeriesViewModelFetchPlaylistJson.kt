/*
 * Fetches a URL as text on the IO dispatcher, using the view model's shared HTTP client.
 */
package com.solderel.tv.screens.series

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun SeriesViewModel.fetchJson(url: String): String? = withContext(Dispatchers.IO) {
    val req = Request.Builder().url(url)
        .header("User-Agent", "ExampleIPTV-AndroidTV/1.0")
        .build()
    // A non-success status gives null, and `use` closes the response either way.
    http.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
}
