/*
 * Draws two kinds of cells for a TV guide grid: a pinned channel label on the left and one program
 * entry in the scrollable timeline. Each cell keeps its own focus flag in remembered state,
 * updated by onFocusChanged. That flag, together with the caller's isSelected, picks the
 * background tint and text emphasis. Both cells use the fixed ROW_DP height so label rows and
 * program rows line up. ProgramCell also reports focus gains through onFocused and highlights
 * entries whose isLive check passes for the given cellStart.
 */
package com.solderel.tv.screens.tvguide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import kotlin.text.isNullOrBlank

// ── Pinned left column ────────────────────────────────────────────────────────

@Composable
private fun ChannelLabelCell(
    channel: Channel,
    width: Dp,
    colors: KenanColors,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // Focus is tracked per cell and survives recomposition only while the cell stays in
    // composition; it starts false each time the cell is created.
    var focusedState by remember { mutableStateOf(false) }
    val focused = focusedState

    // Selection outranks focus here: a cell that is both selected and focused gets the 0.15 tint,
    // not the 0.09 one.
    val bg = when {
        isSelected -> colors.primary.copy(alpha = 0.15f)
        focused    -> colors.primary.copy(alpha = 0.09f)
        else       -> colors.bg2
    }

    // onFocusChanged sits before focusable so it observes that focus target's changes; clickable
    // lets the same row receive click input.
    Row(
        modifier = Modifier
            .width(width)
            .height(ROW_DP)
            .background(bg)
            .onFocusChanged { focusedState = it.isFocused }
            .focusable()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Number + logo sit centered in their cell. The fixed widths keep the
        // number column aligned across rows even when digit count varies.
        Row(
            modifier = Modifier.width(CHANNEL_NUM_WIDTH),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With softWrap false and Clip, a number wider than CHANNEL_NUM_WIDTH is cut at the
            // column edge rather than wrapped or ellipsized.
            Text(
                channel.number.toString(),
                color = colors.textSecondary,
                fontSize = 10.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip
            )
        }
        Box(
            modifier = Modifier.width(CHANNEL_LOGO_WIDTH),
            contentAlignment = Alignment.Center
        ) {
            // The logo is drawn at a fixed 40x24 dp, centered in the CHANNEL_LOGO_WIDTH column.
            LiveChannelLogo(
                logoUrl = channel.logoUrl,
                colors = colors,
                modifier = Modifier.size(width = 40.dp, height = 24.dp)
            )
        }
        // weight(1f) gives the name whatever width is left after the number column, logo column
        // and 1 dp divider; long names wrap to two lines and are then clipped.
        Text(
            channel.name,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 4.dp),
            color = if (focused || isSelected) colors.textPrimary else colors.textSecondary,
            fontSize = 11.sp,
            maxLines = 2,
            softWrap = true,
            overflow = TextOverflow.Clip
        )
        // Right divider — separates pinned label column from scrollable grid
        Box(
            Modifier
                .fillMaxHeight()
                .width(1.dp)
                .background(colors.bg3)
        )
    }
}

// ── Program cell ──────────────────────────────────────────────────────────────

@Composable
private fun ProgramCell(
    entry: GuideEpgEntry,
    w: Dp,
    cellStart: Long,
    isSelected: Boolean,
    colors: KenanColors,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    // Here the state object is held directly and read through .value rather than by delegation.
    val focused = remember { mutableStateOf(false) }

    // Liveness is judged against the cellStart value the caller passes in.
    val isNow = entry.isLive(cellStart)
    // The priority order is the reverse of ChannelLabelCell: focus wins here (0.08), and selection
    // without focus gets only 0.04.
    val bg = when {
        focused.value -> colors.primary.copy(alpha = 0.08f)
        isSelected    -> colors.primary.copy(alpha = 0.04f)
        else          -> Color.Transparent
    }

    // Both paddings come after background, so the tint fills the full width w while the content,
    // including the bottom divider, is inset 5 dp sideways and 2 dp from the bottom.
    Box(
        modifier = Modifier
            .width(w)
            .height(ROW_DP)
            .background(bg)
            .onFocusChanged {
                focused.value = it.isFocused
                // The callback fires only on gaining focus, never on losing it.
                if (it.isFocused) onFocused()
            }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 5.dp)
            .padding(bottom = 2.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Subtle bottom divider to mark row separator
        Box(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomStart)
                .height(1.dp)
                .background(colors.textMuted.copy(alpha = 0.10f))
        )
        Column(modifier = Modifier.padding(top = 3.dp)) {
            // The start time is tinted with the primary color only when the entry is live.
            Text(
                fmtTime(entry.startMs),
                color = if (isNow) colors.primary.copy(alpha = 0.73f) else colors.textMuted,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                entry.title,
                color = when {
                    // Title emphasis steps down from focused (full primary text, semi-bold) to
                    // live (0.87 alpha) to secondary text for all other entries.
                    focused.value -> colors.textPrimary
                    isNow         -> colors.textPrimary.copy(alpha = 0.87f)
                    else          -> colors.textSecondary
                },
                fontSize = 11.sp,
                fontWeight = if (focused.value) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
