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

/**
 * These are spacing and corner-radius values shared by the detail panel layout.
 */
private val SpSm = 8.dp
private val SpMd = 16.dp
private val SpXl = 32.dp
private val RdLg = 12.dp

// ── Pinned left column ────────────────────────────────────────────────────────

@Composable
private fun ChannelLabelCell(
    channel: Channel,
    width: Dp,
    colors: KenanColors,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    var focusedState by remember { mutableStateOf(false) }
    val focused = focusedState

    // Selection outranks focus, so a selected row keeps its stronger tint (0.15) even when another
    // cell holds focus.
    val bg = when {
        isSelected -> colors.primary.copy(alpha = 0.15f)
        focused    -> colors.primary.copy(alpha = 0.09f)
        else       -> colors.bg2
    }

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
            // Single line with no wrap and clipping, so a long number is cut off rather than
            // growing the fixed-width number column.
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
            LiveChannelLogo(
                logoUrl = channel.logoUrl,
                colors = colors,
                modifier = Modifier.size(width = 40.dp, height = 24.dp)
            )
        }
        // weight(1f) gives the name whatever width remains after the fixed number and logo
        // columns. Up to two lines are shown, and the rest is clipped.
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
    val focused = remember { mutableStateOf(false) }

    val isNow = entry.isLive(cellStart)
    // Focus outranks selection here (0.08 over 0.04), which is the reverse of the label column,
    // where selection wins.
    val bg = when {
        focused.value -> colors.primary.copy(alpha = 0.08f)
        isSelected    -> colors.primary.copy(alpha = 0.04f)
        else          -> Color.Transparent
    }

    // Modifier order matters here. Background, focus and click come before padding, so the
    // highlight and touch area cover the full cell width while only the text is inset.
    Box(
        modifier = Modifier
            .width(w)
            .height(ROW_DP)
            .background(bg)
            .onFocusChanged {
                focused.value = it.isFocused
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
                .fillMaxSize()
                .align(Alignment.BottomStart)
                .height(1.dp)
                .background(colors.textMuted.copy(alpha = 0.10f))
        )
        Column(modifier = Modifier.padding(top = 3.dp)) {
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

// ── Detail panel ──────────────────────────────────────────────────────────────

@Composable
private fun DetailPanel(
    colors: KenanColors,
    entry: GuideEpgEntry?,
    time: String?,
    channelsLoading: Boolean,
    epgLoading: Boolean,
    reason: String
) {
    // The outer padding leaves a margin outside the card. Clip comes before the background so the
    // fill follows the rounded corners, and the final padding insets the content inside the
    // border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 80.dp)
            .padding(start = SpXl, end = SpXl, bottom = SpSm)
            .clip(RoundedCornerShape(RdLg))
            .background(colors.bg2)
            .border(1.dp, colors.bg3, RoundedCornerShape(RdLg))
            .padding(SpMd),
        contentAlignment = Alignment.TopStart
    ) {
        if (entry != null) {
            // Accent bar on the left + two-line info row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(SpMd),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The Row above is sized with IntrinsicSize.Max, so this bar's fillMaxHeight
                // matches the text column's height. Without it, fillMaxHeight would try to take
                // the Row's full incoming height constraint instead.
                Box(
                    Modifier
                        .width(4.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(2.dp))
                        .background(colors.primary)
                )
                Column(modifier = Modifier.weight(1f)) {
                    // Row 1: time badge + time range + duration
                    Row(
                        modifier = Modifier.padding(bottom = 3.dp),
                        horizontalArrangement = Arrangement.spacedBy(SpSm),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The badge is dropped entirely when time is null or blank, so no empty
                        // pill is drawn. The check also smart-casts time to non-null for the Text
                        // below.
                        if (!time.isNullOrBlank()) {
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(colors.primary.copy(alpha = 0.13f))
                                    .padding(horizontal = SpSm, vertical = 2.dp)
                            ) {
                                Text(
                                    time,
                                    color = colors.primary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Text(
                            "${fmtTime(entry.startMs)} – ${fmtTime(entry.endMs)}  ·  ${fmtDuration(entry.startMs, entry.endMs)}",
                            color = colors.textMuted,
                            fontSize = 11.sp
                        )
                    }
                    // Row 2: title
                    Text(
                        entry.title,
                        modifier = Modifier.padding(bottom = 2.dp),
                        color = colors.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // A null or blank description is skipped, so the card shrinks to two rows
                    // instead of reserving space.
                    if (!entry.desc.isNullOrBlank()) {
                        Text(
                            entry.desc,
                            color = colors.textSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }
        } else {
            // Channel loading takes priority over EPG loading. The reason text is shown only while
            // epgLoading is true and reason is non-blank. Otherwise it is ignored.
            val msg = when {
                channelsLoading -> I18n.t("livetv.loading")
                epgLoading      -> if (reason.isNotBlank()) reason else I18n.t("guide.loadingEpg")
                else            -> I18n.t("guide.selectForDetails")
            }
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.spacedBy(SpSm),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon is decorative because the message text beside it carries the meaning,
                // so it has no content description.
                Icon(
                    Icons.Default.CalendarToday,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.textMuted
                )
                Text(msg, color = colors.textMuted, fontSize = 14.sp)
            }
        }
    }
}
