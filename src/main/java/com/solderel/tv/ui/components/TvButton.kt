/*
 * Remote-control friendly buttons. TvButton wraps a Material3 Surface and tracks focus in local
 * state, so each focus change recomposes it with a new background and border. A D-pad centre or
 * Enter key release runs onClick directly, and an optional combinedClickable adds long press. The
 * button can also ask for focus once it appears. TvTextButton is a thin wrapper that puts padded
 * text inside a TvButton.
 */
package com.solderel.tv.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solderel.tv.ui.theme.AppTypography
import com.solderel.tv.ui.theme.kenanColors
import kotlinx.coroutines.delay

/**
 * The focus border is fixed at 4.7dp, and focusColor replaces the default focused tint only while
 * the button is enabled.
 */
@Composable
fun TvButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    focusRequester: FocusRequester? = null,
    hasTVPreferredFocus: Boolean = false,
    cornerRadius: Dp = 12.dp,
    backgroundColor: Color = androidx.compose.ui.graphics.Color.Transparent,
    focusColor: Color? = null,
    borderColor: Color = androidx.compose.ui.graphics.Color.Transparent,
    borderWidth: Dp = 0.dp,
    fallbackBorderColor: Color = androidx.compose.ui.graphics.Color.Transparent,
    fallbackBorderWidth: Dp = 0.dp,
    focusedBorderColor: Color? = null,
    onLongClick: (() -> Unit)? = null,
    focusable: Boolean = true,
    content: @Composable BoxScope.() -> Unit
) {
    val colors = kenanColors
    var focused by remember { mutableStateOf(false) }
    
    // Disabled is checked before focused, so a disabled button that still holds focus shows bg2 at
    // 40% alpha rather than the focus colour.
    val containerBg = when {
        !enabled -> colors.bg2.copy(alpha = 0.4f)
        focused -> focusColor ?: colors.primary.copy(alpha = 0.15f)
        else -> backgroundColor
    }

    // The focus border wins only when the button is enabled; otherwise the first non-zero width is
    // used, so borderWidth 0dp with fallbackBorderWidth 2dp draws the 2dp fallback colour.
    val (currentBorderWidth, currentBorderColor) = when {
        focused && enabled -> 4.7.dp to (focusedBorderColor ?: colors.focusBorder)
        borderWidth > 0.dp -> borderWidth to borderColor
        fallbackBorderWidth > 0.dp -> fallbackBorderWidth to fallbackBorderColor
        else -> 0.dp to androidx.compose.ui.graphics.Color.Transparent
    }
    
    val shape = RoundedCornerShape(cornerRadius)
    // Remembered on every composition so the remember call order never depends on whether a
    // requester is passed; it is used only when focusRequester is null.
    val rememberedRequester = remember { FocusRequester() }
    val focusReq = focusRequester ?: rememberedRequester

    // Takes initial focus after a short delay when this button is the preferred one.
    LaunchedEffect(hasTVPreferredFocus) {
        if (hasTVPreferredFocus) {
            delay(100)
            // Any exception from requestFocus is ignored, so a requester that is not attached yet
            // just leaves focus where it is.
            try { focusReq.requestFocus() } catch (e: Exception) { }
        }
    }

    // When onLongClick is set, the Surface gets a no-op and taps go only through combinedClickable
    // below, so a single tap calls onClick once, not twice.
    val surfaceOnClick = if (enabled && onLongClick == null) onClick else ({})

    Surface(
        onClick = surfaceOnClick,
        enabled = enabled && focusable,
        modifier = modifier
            .focusRequester(focusReq)
            .onFocusChanged {
                // Writing this state recomposes the button, which is how containerBg and the
                // border follow focus.
                focused = it.isFocused
            }
            .focusable(enabled && focusable)
            // D-pad center and Enter trigger the click on key release.
            .onKeyEvent { event ->
                if (enabled && event.type == KeyEventType.KeyUp && 
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                    // Returning true consumes the key release; this path checks only enabled, not
                    // the focusable flag.
                    onClick()
                    true
                } else false
            }
            .then(if (onLongClick != null) {
                // This is chained after the Surface's own modifiers and handles both tap and long
                // press when a long-click action exists.
                Modifier.combinedClickable(
                    enabled = enabled && focusable,
                    onClick = if (enabled) onClick else ({}),
                    onLongClick = onLongClick
                )
            } else Modifier),
        shape = shape,
        color = containerBg
    ) {
        // The border is drawn on an inner Box filling the Surface, using the same rounded shape so
        // it follows the corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (currentBorderWidth > 0.dp) {
                        Modifier.border(
                            width = currentBorderWidth,
                            color = currentBorderColor,
                            shape = shape
                        )
                    } else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            content()
        }
    }
}

/**
 * The padding is added to the caller's modifier before TvButton's own modifiers, so it leaves
 * space around the Surface rather than inside its background.
 */
@Composable
fun TvTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    requester: FocusRequester? = null
) {
    val colors = kenanColors
    TvButton(
        onClick = onClick,
        modifier = modifier.padding(horizontal = 24.dp, vertical = 12.dp),
        enabled = enabled,
        focusRequester = requester
    ) {
        Text(
            text = text,
            color = if (enabled) colors.textPrimary else colors.textMuted,
            style = AppTypography.titleMedium
        )
    }
}
