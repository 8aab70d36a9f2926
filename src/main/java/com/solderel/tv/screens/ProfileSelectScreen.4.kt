package com.solderel.tv.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.lib.I18n

@Composable
private fun AddProfileCard(
    size: Dp,
    width: Dp,
    toDp: (Float) -> Dp,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val requester = remember { FocusRequester() }

    val cardShape = RoundedCornerShape(toDp(20f))

    // Because scale comes after clip, background and border, only the inner content grows by 4%.
    // It stays inside the clipped card, and layout size never changes, so neighbouring cards do
    // not shift.
    Box(
        modifier = Modifier
            .width(width)
            .focusRequester(requester)
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            // Activates on release of the D-pad center or Enter key
            .onKeyEvent { ev ->
                if (ev.type == KeyEventType.KeyUp &&
                    (ev.key == Key.DirectionCenter || ev.key == Key.Enter)
                ) onClick()
                // Consumes only the KeyUp of center or Enter, which is the event that runs
                // onClick. KeyDown and arrow keys pass on, so D-pad focus movement still reaches
                // the parent.
                ev.type == KeyEventType.KeyUp &&
                    (ev.key == Key.DirectionCenter || ev.key == Key.Enter)
            }
            .pointerInput(Unit) { detectTapGestures(onTap = { onClick() }) }
            .clip(cardShape)
            .background(
                if (focused) Color.White.copy(alpha = 0.10f) else Color.Transparent,
                cardShape
            )
            .border(
                width = if (focused) 2.dp else 0.dp,
                color = Color.White.copy(alpha = 0.60f),
                shape = cardShape
            )
            .scale(if (focused) 1.04f else 1.0f),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(horizontal = toDp(14f), vertical = toDp(20f)),
            verticalArrangement = Arrangement.spacedBy(toDp(12f)),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Corner is 18% of the tile, e.g. 100.dp gives 18.dp. The clip and the dashed outline
            // share it so their curves line up.
            val iconCorner = size * 0.18f
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(RoundedCornerShape(iconCorner))
                    .background(Color.White.copy(alpha = 0.06f))
                    // Dashed outline around the icon tile
                    .drawBehind {
                        // The stroke is centred on the tile edge and drawn inside the clip, so its
                        // outer half is cut off. The 12/8 dash lengths are raw pixels and do not
                        // scale with density.
                        drawRoundRect(
                            color = Color.White.copy(alpha = 0.22f),
                            cornerRadius = CornerRadius(iconCorner.toPx()),
                            style = Stroke(
                                width = 2.dp.toPx(),
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f), 0f)
                            )
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // The text below names the action, so the icon carries no description.
                Icon(
                    Icons.Rounded.Add,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.35f),
                    tint = Color.White.copy(alpha = 0.50f)
                )
            }
            Text(
                text = I18n.t("profile.add"),
                color = Color.White.copy(alpha = 0.55f),
                fontSize = toDp(15f).value.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}
