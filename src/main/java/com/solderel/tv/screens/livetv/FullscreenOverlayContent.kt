/*
 * Draws the top bar laid over the fullscreen player. It is a gradient strip holding a back button,
 * the selected channel's logo and name, a live badge and, when there are fullscreen channels, a
 * button that opens the channel list. The class only holds the callbacks and state handed in by
 * its caller, and Content must be called inside an AnimatedVisibilityScope. The back button
 * carries backFocusRequester so the caller can move focus onto it. Opening the list also runs
 * fullscreenOverlayBringUp with the shared job slot, scope and showControls.
 */
package com.solderel.tv.screens.livetv

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.List
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solderel.tv.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * hideJobRef is passed straight on to fullscreenOverlayBringUp; this class never reads or writes
 * its slots itself.
 */
internal class FullscreenOverlayContent(
    private val onExit: () -> Unit,
    private val backFocusRequester: FocusRequester,
    private val uiState: LiveTVUiState,
    private val onOpenChList: () -> Unit,
    private val hideJobRef: Array<Job?>,
    private val scope: CoroutineScope,
    private val showControls: MutableState<Boolean>,
) {
    // Top bar of the fullscreen player: back button, logo, channel name, live badge, channel list button.
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The gradient fades from mostly opaque black to transparent, and the larger 36dp bottom
        // padding leaves room for that fade below the row.
        Box(
            Modifier.fillMaxWidth().background(
                Brush.verticalGradient(listOf(Color(0xE0000000), Color.Transparent))
            ).padding(start = 18.dp, top =10.dp, end = 18.dp, bottom = 36.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Keyed on onExit, so TvFocusButton gets the same lambda instance across
                // recompositions until onExit changes.
                val exit = remember(onExit) { { onExit() } }
                TvFocusButton(
                    exit,
                    Modifier.size(48.dp).focusRequester(backFocusRequester),
                    CircleShape,
                    Color.White
                ) {
                    Icon(Icons.Outlined.ArrowBack, contentDescription = null, modifier = Modifier.size(22.dp))
                }
                // The logo shows only when a channel is selected; a null or blank logo falls back
                // to the bundled R.drawable.logo.
                uiState.selectedChannel?.let { ch ->
                    AsyncImage(
                        model = if (ch.logo.isNullOrBlank()) R.drawable.logo else ch.logo,
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.size(56.dp, 36.dp)
                    )
                }
                // With no selected channel the text is empty but still takes weight 1f, so the
                // badge and list button stay at the right end.
                Text(
                    text = uiState.selectedChannel?.name ?: "", color = Color.White,
                    fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.2.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The badge always reads LIVE; only its background changes, red when fsIsLive is
                // true and grey otherwise.
                Row(
                    Modifier.background(
                        if (uiState.fsIsLive) Color(0xE6E53935) else Color(0xB2646464),
                        RoundedCornerShape(6.dp)
                    ).padding(horizontal = 10.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(Modifier.size(6.dp).background(Color.White, CircleShape))
                    Text("LIVE", color = Color.White, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                }
                // When fsChannels is empty the list button is not composed at all, so there is
                // nothing to focus or press.
                if (uiState.fsChannels.isNotEmpty()) {
                    // showControls is not among the keys, so the remembered lambda keeps the
                    // instance captured when it was built. onOpenChList runs before the bring-up
                    // call.
                    val openPanel = remember(onOpenChList, hideJobRef, scope, uiState) {
                        {
                            onOpenChList()
                            fullscreenOverlayBringUp(hideJobRef, scope, showControls, uiState)
                        }
                    }
                    TvFocusButton(
                        openPanel,
                        Modifier.size(48.dp),
                        RoundedCornerShape(8.dp),
                        Color.White
                    ) {
                        Icon(Icons.Outlined.List, contentDescription = null, modifier = Modifier.size(22.dp))
                    }
                }
            }
        }
    }
}
