package com.solderel.tv.screens.tvguide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.KenanColors

private val RdSm = 7.dp

// ─── Program Cell ─────────────────────────────────────────────────────────────

@Composable
private fun ProgramCell(
    colors: KenanColors,
    modifier: Modifier = Modifier,
    entry: GuideEpgEntry?,
    isNow: Boolean,
    nowMs: Long,
    onFocus: () -> Unit,
    onClick: (() -> Unit)? = null,
) {
    // Mirrors focus from onFocusChanged and drives the tinted background and the thicker border.
    var isSelected by remember { mutableStateOf(false) }
    val progress = if (isNow && entry != null) {
        // Duration is floored at 1 ms so a zero-length or inverted entry cannot divide by zero.
        val dur = (entry.endMs - entry.startMs).coerceAtLeast(1L)
        // Elapsed time is clamped to 0..dur, so a clock before the start or past the end keeps
        // progress between 0 and 1. For example, start 0, end 3,600,000 and now 900,000 give 0.25.
        val elapsed = (nowMs - entry.startMs).coerceIn(0L, dur)
        elapsed.toFloat() / dur.toFloat()
    } else 0f

    if (entry == null) {
        if (isNow) {
            Box(
                modifier = modifier
                    .padding(horizontal = 3.dp, vertical = 0.dp)
                    .fillMaxHeight()  // ← يملأ طول الصف كامل
                    .heightIn(min = 58.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text("—", modifier = Modifier.padding(horizontal = 10.dp),
                    color = colors.textMuted.copy(alpha = 0.3f), fontSize = 13.sp)
            }
        } else {
            Box(modifier = modifier
                .padding(horizontal = 3.dp, vertical = 0.dp)
                .heightIn(min = 58.dp))
        }
        // An empty slot returns here with no focus or click handling. The current column still
        // shows a full-height dash, while the other columns keep a blank box of minimum height so
        // the row stays aligned.
        return
    }

    val textAlpha = if (isNow) 1f else 0.67f

    val baseModifier = modifier
        .padding(horizontal = 3.dp, vertical = 0.dp)
        .heightIn(min = 58.dp) // minimum بس, الطول الفعلي من الـ row
        .clip(RoundedCornerShape(RdSm))
        .background(
            when {
                isSelected && isNow -> colors.primary.copy(alpha = 0.20f)
                isSelected -> colors.primary.copy(alpha = 0.20f)
                isNow -> Color(0x14213396)
                else -> Color.Transparent
            }
        )
        .border(
            width = 1.dp,
            color = if (isNow) colors.primary.copy(alpha = 0.27f) else Color.White.copy(alpha = 0.06f),
            shape = RoundedCornerShape(RdSm)
        )

    val finalModifier = if (isSelected) {
        // The 1.5 dp selection border is drawn on top of the base 1 dp border.
        baseModifier.border(width = 1.5.dp, color = colors.primary, shape = RoundedCornerShape(RdSm))
    } else {
        baseModifier
    }

    // A given onClick takes the click; otherwise the click falls back to onFocus
    val clickModifier = if (onClick != null) {
        Modifier.clickable { onClick() }
    } else {
        Modifier.clickable { onFocus() }
    }

    Box(modifier = finalModifier
        .then(Modifier.onFocusChanged {
            isSelected = it.isFocused
            if (it.isFocused) onFocus()
        }
        .then(clickModifier))
        .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxHeight(),
            verticalArrangement = Arrangement.Center,  // ← محتوى عمودي في المنتصف
            horizontalAlignment = Alignment.Start)
        {
            Text(
                text = entry.title,
                color = colors.textPrimary.copy(alpha = textAlpha),
                fontSize = 13.sp,
                fontWeight = if (isNow) FontWeight.Bold else FontWeight.Medium,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Spacer(Modifier.height(2.dp))
            // Only the current programme shows its full time range, while the other cells show
            // just the start time.
            Text(
                text = if (isNow) "${fmtTime(entry.startMs)} – ${fmtTime(entry.endMs)}"
                else fmtTime(entry.startMs),
                color = colors.textMuted, fontSize = 11.sp,
            )
            // With no elapsed time the bar and its spacer are both left out, so the cell does not
            // reserve height for an empty bar.
            if (isNow && progress > 0f) {
                Spacer(Modifier.height(5.dp))
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth()
                        .height(3.dp).clip(RoundedCornerShape(2.dp)),
                    color = colors.primary,
                    trackColor = Color.White.copy(alpha = 0.15f),
                )
            }
        }
    }
}
