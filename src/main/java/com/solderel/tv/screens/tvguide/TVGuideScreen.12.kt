package com.solderel.tv.screens.tvguide

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

// ══════════════════════════════════════════════════════════════════════════════
// ERROR VIEW
// ══════════════════════════════════════════════════════════════════════════════

@Composable
private fun GuideErrorView(colors: KenanColors, reason: String, onHome: () -> Unit, model: TVGuideViewModel) {
    // Remembered so the effect below and the focusRequester modifier share one instance across
    // recompositions.
    val retryFR = remember { FocusRequester() }
    val homeFR  = remember { FocusRequester() }

    // Keyed on Unit, this runs once when the view enters composition, so retry gets the initial
    // remote focus. requestFocus throws if the requester is not yet attached to a node, and
    // runCatching keeps that from crashing the screen.
    LaunchedEffect(Unit) { runCatching { retryFR.requestFocus() } }

    BackHandler(enabled = false) { onHome() }

    Box(Modifier.fillMaxSize().background(colors.bg0), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement   = Arrangement.spacedBy(SpLg),
            horizontalAlignment   = Alignment.CenterHorizontally,
        ) {
            // Show localised message for known reason codes, raw text otherwise
            val displayReason = when (reason) {
                "NO_CHANNELS"  -> I18n.t("guide.noChannels")
                "NO_PLAYLIST"  -> I18n.t("guide.noChannelsHint")
                "NO_XTREAM"    -> I18n.t("guide.noEpgFromServer")
                else           -> reason
            }
            Text(
                text        = displayReason,
                color       = colors.textPrimary,
                fontSize    = 16.sp,
                fontWeight  = FontWeight.SemiBold,
            )

            // Retry button
            var retryFocused by remember { mutableStateOf(false) }
            // Modifier order matters here. Clip comes before background so the fill follows the
            // rounded corners. onFocusChanged sits before clickable so it observes the focus
            // target that clickable adds, which is also what makes the box reachable by D-pad.
            Box(
                modifier = Modifier
                    .width(180.dp).height(48.dp)
                    .clip(RoundedCornerShape(RdLg))
                    .background(if (retryFocused) colors.primary else colors.bg2)
                    .then(if (retryFocused) Modifier.border(2.dp, colors.focusBorder, RoundedCornerShape(RdLg)) else Modifier)
                    .focusRequester(retryFR)
                    .onFocusChanged { retryFocused = it.isFocused }
                    .clickable { model.retry() },
                contentAlignment = Alignment.Center,
            ) {
                Text("↺  ${I18n.t("common.retry")}", color = if (retryFocused) Color.White else colors.textPrimary, fontSize = 14.sp)
            }

            // Home button
            var homeFocused by remember { mutableStateOf(false) }
            // Same modifier order as the retry button. The home button highlights with bg3 rather
            // than primary, so retry stays the visually dominant action.
            Box(
                modifier = Modifier
                    .width(180.dp).height(48.dp)
                    .clip(RoundedCornerShape(RdLg))
                    .background(if (homeFocused) colors.bg3 else colors.bg2)
                    .then(if (homeFocused) Modifier.border(2.dp, colors.focusBorder, RoundedCornerShape(RdLg)) else Modifier)
                    .focusRequester(homeFR)
                    .onFocusChanged { homeFocused = it.isFocused }
                    .clickable { onHome() },
                contentAlignment = Alignment.Center,
            ) {
                Text("← ${I18n.t("nav.home")}", color = colors.textSecondary, fontSize = 14.sp)
            }
        }
    }
}
