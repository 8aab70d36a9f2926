package com.solderel.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.ui.theme.kenanColors

/**
 * One row per loading stage. The icon sits in a 40dp circle filled with iconBg, and the right-hand
 * cluster shows the stage status.
 */
@Composable
private fun LoadingStageRow(
    icon: @Composable () -> Unit,
    iconBg: Brush, labelColor: Color, label: String,
    status: StageStatus, statusText: String?,
) {
    val c = kenanColors
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(c.bg2, RoundedCornerShape(15.dp))
            .border(1.dp, c.bg3, RoundedCornerShape(15.dp))
            .padding(horizontal = 15.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).background(iconBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) { icon() }

        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (status == StageStatus.PENDING) c.textMuted else c.textPrimary,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null statusText omits the text entirely, so spacedBy adds no gap before the
            // indicator.
            if (statusText != null) {
                Text(
                    text = statusText,
                    color = labelColor.copy(alpha = 0.8f),
                    fontSize = 13.sp, fontWeight = FontWeight.Medium,
                )
            }
            // Fixed 22dp slot so every status, including the empty PENDING case and the smaller
            // 18dp spinner, takes the same width, and the label and status text don't shift when
            // the stage changes.
            Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
                when (status) {
                    // PENDING draws nothing, but the enclosing slot still reserves its space.
                    StageStatus.PENDING -> Unit
                    StageStatus.LOADING -> {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = labelColor, strokeWidth = 2.dp,
                        )
                    }
                    StageStatus.DONE -> {
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .background(Color(0xFF14301A), CircleShape)
                                .border(1.dp, Color(0xFF34C759).copy(alpha = 0.4f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("✓", color = Color(0xFF34C759), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    StageStatus.WARNING -> {
                        Box(
                            modifier = Modifier
                                .size(22.dp)
                                .background(Color(0xFF3D2800), CircleShape)
                                .border(1.dp, Color(0xFFF59E0B).copy(alpha = 0.4f), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("!", color = Color(0xFFF59E0B), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                    StageStatus.ERROR -> {
                        Text("✗", color = Color(0xFFF87171), fontSize = 16.sp)
                    }
                }
            }
        }
    }
}
