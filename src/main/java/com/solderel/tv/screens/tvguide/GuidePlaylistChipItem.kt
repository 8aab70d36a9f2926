/*
 * Draws one playlist chip in a lazy list, looked up by index in the parallel lists items and
 * chipFocusRequesters, so both lists need an entry for every index. The caller supplies the active
 * index, the theme colors and onSelect. The chip calls onSelect with its own index when it is
 * clicked or when Enter or D-pad center is released. Focus is kept in local remembered state only
 * to pick the border, while the active look comes from comparing the index with activeIndex.
 */
package com.solderel.tv.screens.tvguide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.ui.theme.KenanColors

internal class GuidePlaylistChipItem(
    private val items: List<PlaylistData>,
    private val activeIndex: Int,
    private val colors: KenanColors,
    private val chipFocusRequesters: List<FocusRequester>,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val data = items[index]
        val isActive = index == activeIndex
        val isFocused = remember { mutableStateOf(false) }
        // A null, empty or blank name falls back to a one-based label, so index 0 becomes
        // "Playlist 1".
        val label = data.name?.trim()?.takeIf { it.isNotBlank() } ?: "Playlist ${index + 1}"
        // Labels longer than 14 characters keep their first 12 plus an ellipsis, so a 20-character
        // name shows as 13 characters; labels of 14 or fewer pass unchanged.
        val shortLabel = if (label.length > 14) label.take(12) + "…" else label
        // A 999dp corner radius is far past half the 28dp height, so the ends are fully rounded
        // into a pill.
        val chipShape = RoundedCornerShape(999.dp)
        // Focus outranks the active state for the border: a focused chip gets a 2dp focusBorder,
        // the unfocused active chip none, and the others a 1dp bg4 outline.
        Box(
            modifier = Modifier
                .height(28.dp)
                .clip(chipShape)
                .background(if (isActive) colors.primary else colors.bg2)
                .border(
                    width = if (isFocused.value) 2.dp else if (isActive) 0.dp else 1.dp,
                    color = if (isFocused.value) colors.focusBorder else if (isActive) Color.Transparent else colors.bg4,
                    shape = chipShape
                )
                .onFocusChanged { isFocused.value = it.isFocused }
                .focusRequester(chipFocusRequesters[index])
                .focusable()
                .onKeyEvent(
                    remember(onSelect, index) {
                        // Enter / D-pad center is consumed; selection fires on key release
                        { event: KeyEvent ->
                            val key = event.key
                            // Other keys return false so they pass on to other handlers, such as
                            // D-pad focus movement between chips.
                            if (key == Key.Enter || key == Key.DirectionCenter) {
                                // KeyDown is consumed too but does nothing, so a held key fires
                                // onSelect only once, on release, rather than on each repeat.
                                if (event.type == KeyEventType.KeyUp) onSelect(index)
                                true
                            } else {
                                false
                            }
                        }
                    }
                )
                .clickable(onClick = remember(onSelect, index) { { onSelect(index) } })
                .padding(horizontal = 12.dp, vertical = 0.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = shortLabel,
                color = if (isActive) Color.White else colors.textSecondary,
                fontSize = 11.sp,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
