/*
 * Draws the current team's logo as a centered, translucent watermark spanning 65% of the width. It
 * collects team, visibility and opacity from TeamLogoStore state flows, so it recomposes whenever
 * any of them changes. It draws nothing when there is no team, the logo is blank, or the watermark
 * is switched off.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.solderel.tv.lib.TeamLogoStore

@Composable
fun TeamWatermark() {
    val teamState by TeamLogoStore.teamState.collectAsState()
    val showWatermark by TeamLogoStore.showWatermarkState.collectAsState()
    val opacity by TeamLogoStore.watermarkOpacityState.collectAsState()
    val context = LocalContext.current

    // Returning here also guarantees teamState is non-null for the !! dereferences below.
    if (teamState?.logo.isNullOrBlank() || !showWatermark) return

    // prefer the watermark logo; fall back to the regular logo when it is missing or blank
    val wmUrl = teamState!!.wmLogo?.takeIf { it.isNotBlank() } ?: teamState!!.logo
    // ESPN CDN images are loaded without the Sofascore headers
    val needsSofascoreHeaders = !wmUrl.contains("espncdn.com")
    // Crossfade fades the image in once Coil finishes loading it.
    val request = ImageRequest.Builder(context)
        .data(wmUrl)
        .apply {
            if (needsSofascoreHeaders) {
                addHeader("Referer", "https://www.sofascore.com/")
                addHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1")
            }
        }
        .crossfade(true)
        .build()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Opacity is treated as a percentage, so a stored value of 40 gives alpha 0.4.
        AsyncImage(
            model = request,
            contentDescription = null,
            contentScale = ContentScale.Fit,
            alpha = opacity / 100f,
            modifier = Modifier.fillMaxWidth(0.65f)
        )
    }
}
