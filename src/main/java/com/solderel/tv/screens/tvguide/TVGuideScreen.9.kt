package com.solderel.tv.screens.tvguide

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors

private val SpMd   = 12.dp
private val SpXl   = 24.dp
private val RdMd   = 8.dp

/**
 * Shows the current EPG shift in minutes with two chips that request changes of -60 and +60. This
 * bar keeps no state and applies no limit; the caller owns the value.
 */
@Composable
private fun EpgShiftBar(
    colors:     KenanColors,
    epgShift:   Int,
    onAdjust:   (deltaMin: Int) -> Unit,
) {
    val labelLabel = I18n.t("guide.epgShift")
    // Negative values already carry their minus sign when interpolated, so only positive ones get
    // an explicit "+": 90 gives "+90 Min", -60 gives "-60 Min".
    val shiftLabel = when {
        epgShift == 0 -> "$labelLabel: 0 Min"
        epgShift > 0  -> "$labelLabel: +$epgShift Min"
        else          -> "$labelLabel: $epgShift Min"
    }
    // Any nonzero shift, in either direction, highlights the bar and its label.
    val isActive = epgShift != 0

    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .background(if (isActive) colors.primary.copy(alpha = 0.07f) else colors.bg1)
            .padding(horizontal = SpXl, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(SpMd),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        // − 1h
        EpgShiftChip(colors, label = "\u2212 1h") { onAdjust(-60) }

        // Center display
        Text(
            shiftLabel,
            modifier   = Modifier.weight(1f),
            color      = if (isActive) colors.primary else colors.textMuted,
            fontSize   = 12.sp,
            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
            textAlign  = TextAlign.Center,
        )

        // + 1h
        EpgShiftChip(colors, label = "+ 1h") { onAdjust(+60) }
    }
}

@Composable
private fun EpgShiftChip(colors: KenanColors, label: String, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The chip fades between bg3 and primary over 120 ms as focus moves.
    val bg by animateColorAsState(
        targetValue    = if (focused) colors.primary else colors.bg3,
        animationSpec  = tween(120),
        label          = "chipBg",
    )

    // onFocusChanged sits before clickable so it sees the focus of the clickable's focus target;
    // after it, focused would never become true.
    Box(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(RdMd))
            .background(bg)
            .then(
                if (!focused)
                    Modifier.border(1.dp, colors.bg4, RoundedCornerShape(RdMd))
                else Modifier,
            )
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color      = if (focused) Color.Black else colors.textPrimary,
            fontSize   = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
