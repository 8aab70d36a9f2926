package com.solderel.tv.screens.series

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.kenanColors

// ── Meta badge ────────────────────────────────────────────────────────────────
@Composable
private fun SeriesMetaBadge(text: String, color: Color) {
    // The background is always a 10% white tint. The color argument tints only the text.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White.copy(alpha = 0.1f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(text, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ── YouTube icon ─────────────────────────────────────────────────────────────
@Composable
private fun SeriesYouTubeIcon() {
    Box(
        Modifier.size(24.dp, 17.dp).clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFFF0000)),
        Alignment.Center
    ) {
        // lineHeight matches fontSize so the glyph's line box stays about 9sp tall and fits
        // centred in the 17dp box.
        Text("▶", color = Color.White, fontSize = 9.sp, lineHeight = 9.sp)
    }
}

// ── Button ────────────────────────────────────────────────────────────────────
@Composable
private fun SeriesDetailBtn(
    label: String,
    emoji: String = "",
    color: Color,
    textColor: Color,
    borderColor: Color = Color.Transparent,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    customIcon: (@Composable () -> Unit)? = null
) {
    val c = kenanColors
    // The border is added only when borderColor is not Transparent, and the focus requester only
    // when one is passed. Otherwise an empty Modifier keeps the chain unchanged. Clipping comes
    // before the border so it follows the same 8dp rounded shape.
    SeriesTvFocusItem(
        onClick = onClick,
        modifier = Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(
                if (borderColor != Color.Transparent)
                    Modifier.border(2.dp, borderColor, RoundedCornerShape(8.dp))
                else Modifier
            )
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        focusedContainerColor = color,
        focusedTextColor = color,
        focusedBorderColor = c.focusBorder
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A custom icon takes precedence over the emoji
            if (customIcon != null) {
                // When a custom icon is given, the emoji is ignored even if it is non-empty.
                customIcon()
            } else if (emoji.isNotEmpty()) {
                Text(emoji, color = textColor, fontSize = 16.sp)
            }
            // The spacer is always added, so the label keeps an 8dp indent even when there is
            // neither a custom icon nor an emoji.
            Spacer(Modifier.width(8.dp))
            Text(label, color = textColor, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}
