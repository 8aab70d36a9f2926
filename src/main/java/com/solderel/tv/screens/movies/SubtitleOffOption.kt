/*
 * Draws the subtitle menu's Off row: a round marker and a localized label, both highlighted in the
 * primary color when no subtitle track is chosen. It only reads the shared selection state, so it
 * recomposes whenever another part of the screen changes that value.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

@Composable
internal fun SubtitleOffOption(
    colors: KenanColors,
    currentSubtitle: MutableIntState
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // -1 is the selection value for no subtitles, the same value the player listener falls
        // back to when a chosen track disappears.
        val selected = currentSubtitle.intValue == -1
        // When selected, the circle is filled and ringed in primary; otherwise it is a clear
        // circle with a faint white ring.
        Box(
            modifier = Modifier.size(16.dp).clip(CircleShape)
                .background(if (selected) colors.primary else Color.Transparent)
                .border(2.dp, if (selected) colors.primary else Color.White.copy(alpha = 0.3f), CircleShape)
        )
        Text(
            I18n.t("common.off"),
            color = if (selected) colors.primary else Color.White,
            fontSize = 14.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
