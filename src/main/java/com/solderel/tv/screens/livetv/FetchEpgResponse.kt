/*
 * Runs a blocking GET via httpClient; the caller must close the returned Response.
 */
package com.solderel.tv.screens.livetv

import okhttp3.Request
import okhttp3.Response

internal fun LiveTVViewModel.fetchEpg(
    url: String
): Response {
    return httpClient.newCall(Request.Builder().url(url).build()).execute()
}
