package com.solderel.tv.screens.tvguide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tv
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solderel.tv.data.model.Channel

// ── Constants ─────────────────────────────────────────────────────────────────
private val ChCellWidth = 170.dp
/**
 * Used by both clip and border, so the two outlines match.
 */
private val RdSm        = 8.dp
private val SpSm        = 8.dp

/**
 * A clickable channel cell in the channel column.
 * - [onFocus] : called whenever this cell gains focus.
 * - [onClick] : called when the cell is clicked.
 */
@Composable
private fun ChannelCell(
    colors:  com.solderel.tv.ui.theme.KenanColors,
    channel: Channel,
    focusRequester: FocusRequester?,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    // Per-cell focus flag that drives the tint and border. onFocus fires only on gaining focus,
    // never on losing it.
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters. The 4dp end padding sits outside the clip and border, leaving a gap
    // between cells. clip comes before background so the tint follows the rounded corners.
    // onFocusChanged sits before clickable so it sees the focus of the clickable node. The last
    // padding insets the content inside the clickable area.
    Row(
        modifier = Modifier
            .width(ChCellWidth)
            .heightIn(min = 72.dp)
            .padding(end = 4.dp)
            .clip(RoundedCornerShape(RdSm))
            .background(if (focused) colors.primary.copy(alpha = 0.16f) else Color.Transparent)
            .border(1.dp, if (focused) colors.primary else Color.White.copy(alpha = 0.07f), RoundedCornerShape(RdSm))
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }
            .clickable(onClick = onClick)
            .padding(SpSm),
        horizontalArrangement = Arrangement.spacedBy(SpSm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo
        if (!channel.logo.isNullOrBlank()) {
            AsyncImage(
                model = channel.logo,
                contentDescription = null,
                modifier = Modifier.size(46.dp).clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF111111)),
                contentScale = ContentScale.Fit
            )
        } else {
            // Same 46dp box as the logo, so names stay aligned when the logo is null or blank.
            Box(
                modifier = Modifier.size(46.dp).clip(RoundedCornerShape(6.dp))
                    .background(colors.bg3),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.Tv, null, Modifier.size(22.dp), tint = colors.textMuted)
            }
        }
        // Takes the width left after the logo. 170 - 4 end - 16 padding - 46 logo - 8 spacing
        // leaves 96dp, so longer names wrap to two lines and then ellipsize.
        Text(
            text = channel.name,
            modifier = Modifier.weight(1f),
            color = colors.textPrimary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}
