package com.solderel.tv.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.lib.I18n
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.delay

// Draws one profile tile with focus, selection and loading states.
@Composable
private fun ProfileCard(
    profile:      TvProfile,
    active:       Boolean,
    loadingPin:   Boolean,
    prefFocus:    Boolean,
    avatarSize:   Dp,
    cardWidth:    Dp,
    sp:           (Float) -> Dp,
    onSelect:     () -> Unit,
    onLongPress:  () -> Unit,
    colors:       KenanColors,
    ) {
    var isFocused        by remember { mutableStateOf(false) }
    val focusRequester   = remember { FocusRequester() }
    val cardShape        = RoundedCornerShape(sp(20f))
    // Corner radius scales with the avatar, e.g. a 100dp avatar gets 18dp corners.
    val avatarCorner     = avatarSize * 0.18f

    // Keyed on prefFocus, so focus is requested only when it turns true. The delay lets the card
    // be placed first. requestFocus throws if the requester is not yet attached; that is
    // swallowed, so the card may just stay unfocused.
    LaunchedEffect(prefFocus) {
        if (prefFocus) {
            delay(150)
            try { focusRequester.requestFocus() } catch (_: Exception) {}
        }
    }

    // Focus takes precedence over active, so a focused active card shows the white style. The same
    // order is kept for the border colour and width.
    val cardBg = when {
        isFocused -> Color.White.copy(alpha = 0.10f)
        active    -> Color(0xFF3B82F6).copy(alpha = 0.10f)
        else      -> Color.Transparent
    }
    val borderColor = when {
        isFocused -> Color.White.copy(alpha = 0.60f)
        active    -> Color(0xFF3B82F6).copy(alpha = 0.40f)
        else      -> Color.Transparent
    }
    val borderWidth = when {
        isFocused -> 2.dp
        active    -> 1.5.dp
        else      -> 0.dp
    }

    // Modifier order matters here. focusRequester and onFocusChanged come before focusable so they
    // bind to this focus node. scale comes last, so the clipped background and border grow
    // together without changing the layout size.
    Box(
        modifier = Modifier
            .width(cardWidth)
            .focusRequester(focusRequester)
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)) {
                    // Acts on KeyUp only, so each press selects once. Returning true consumes the
                    // key so it does not reach parents.
                    onSelect(); true
                } else false
            }
            .pointerInput(Unit) {
                // Touch path: a tap selects just like Enter, and a long press is only reachable
                // here, not by key.
                detectTapGestures(onLongPress = { onLongPress() }, onTap = { onSelect() })
            }
            .clip(cardShape)
            .background(cardBg, cardShape)
            .border(borderWidth, borderColor, cardShape)
            .scale(if (isFocused) 1.06f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier            = Modifier.padding(horizontal = sp(14f), vertical = sp(20f)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(sp(12f)),
        ) {

            // ── Avatar image ──────────────────────────────────────────────
            Box(contentAlignment = Alignment.TopStart) {
                Box(
                    modifier = Modifier
                        .size(avatarSize)
                        .clip(RoundedCornerShape(avatarCorner))
                        .background(Color(0xFF1E40AF).copy(alpha = 0.25f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null resource id falls back to the initial. An empty name shows "?".
                    val resId = avatarResId(profile.avatarId)
                    if (resId != null) {
                        Image(
                            painter            = painterResource(resId),
                            contentDescription = profile.name,
                            modifier           = Modifier.fillMaxSize(),
                            contentScale       = ContentScale.Crop,
                        )
                    } else {
                        // Fallback: first letter
                        val initial = profile.name.firstOrNull()?.toString()?.uppercase() ?: "?"
                        Text(
                            text       = initial,
                            color      = Color.White,
                            fontSize   = (avatarSize.value * 0.35f).sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // Active checkmark badge
                if (active) {
                    // The offset pushes the badge past the avatar's bottom-right edge so it
                    // overlaps the corner.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(sp(4f), sp(4f))
                            .size(sp(22f))
                            .background(Color(0xFF3B82F6), CircleShape)
                            .border(2.5.dp, Color(0xFF0A0A0F), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Rounded.Check, null, modifier = Modifier.size(sp(11f)), tint = Color.White)
                    }
                }

                // Loading spinner overlay
                if (loadingPin) {
                    // Same size and corner as the avatar, and drawn after it, so it covers the
                    // image exactly while a PIN load is pending.
                    Box(
                        modifier = Modifier
                            .size(avatarSize)
                            .clip(RoundedCornerShape(avatarCorner))
                            .background(Color.Black.copy(alpha = 0.70f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier    = Modifier.size(sp(32f)),
                            color       = Color.White,
                            strokeWidth = 2.5.dp,
                        )
                    }
                }
            }

            // ── Name ──────────────────────────────────────────────────────
            Text(
                text      = profile.name,
                color     = Color.White,
                fontSize  = sp(15f).value.sp,
                fontWeight= FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines  = 2,
                overflow  = TextOverflow.Ellipsis,
                modifier  = Modifier.widthIn(max = sp(130f)),
            )

            // ── Active label ──────────────────────────────────────────────
            if (active) {
                Box(
                    modifier = Modifier
                        .background(Color(0xFF3B82F6).copy(alpha = 0.25f), RoundedCornerShape(20.dp))
                        .padding(horizontal = sp(10f), vertical = 3.dp),
                ) {
                    Text(
                        text = I18n.t("profile.activeProfile"),
                        color = Color(0xFF93C5FD), fontSize = sp(11f).value.sp,
                        fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp,
                    )
                }
            }
        }
    }
}
