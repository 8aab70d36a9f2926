/*
 * Sets the fixed sizes for a TV guide grid and defines the program entry it lays out. Time maps to
 * width at 3dp per minute, so an entry's start and end in epoch milliseconds can become a
 * horizontal span; a 30-minute entry would be 90dp wide.
 */
package com.solderel.tv.screens.tvguide

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solderel.tv.R
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// ─── Constants ────────────────────────────────────────────────────────────────

private val PX_PER_MIN: Dp = 3.dp   // 180dp per hour
/**
 * A fixed height in dp, kept apart from the per-minute time scale.
 */
private val TIMELINE_HEIGHT: Dp = 32.dp
/**
 * A fixed width in dp that does not depend on time.
 */
private val GROUP_WIDTH: Dp = 160.dp
/**
 * A fixed height per row; ten rows would stack to 720dp.
 */
private val ROW_HEIGHT: Dp = 72.dp
/**
 * A plain hour count, not a Dp; at 3dp per minute, 12 hours comes to 12 × 60 × 3 = 2160dp of
 * timeline.
 */
private val HOURS_TO_SHOW = 12
/**
 * A step of 80dp covers about 26.7 minutes at 3dp per minute, so six steps move just under 3
 * hours.
 */
private val PX_PER_KEY_PRESS: Dp = 80.dp

// ─── Data Classes ─────────────────────────────────────────────────────────────

data class EpgProgramItem(
    val id: String,
    val title: String,
    val start: Long,   // epoch ms
    val end: Long,     // epoch ms
)
