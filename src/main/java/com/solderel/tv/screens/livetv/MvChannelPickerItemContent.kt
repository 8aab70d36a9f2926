/*
 * Renders one picker row by index into a list that mixes channels with null separators. A channel
 * row is marked active when its id already fills a multi-view slot in the UI state, and clicking
 * hands that channel to onPick. Only the row at firstNonNullIdx gets extra focus wiring, linking
 * the list's entry point to the search button.
 */
package com.solderel.tv.screens.livetv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solderel.tv.data.model.Channel

/** One row of the multi-view channel picker: a divider for a null entry, otherwise a pickable channel. */
@Composable
internal fun LazyItemScope.MvChannelPickerItemContent(
    items: List<Channel?>,
    uiState: LiveTVUiState,
    onPick: (Channel) -> Unit,
    firstNonNullIdx: Int,
    firstItemFr: FocusRequester,
    searchBtnFr: FocusRequester,
    i: Int,
) {
    val ch = items[i]
    if (ch == null) {
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            thickness = 1.dp, color = Color.White.copy(alpha = 0.12f),
        )
    } else {
        // Slots may be null, and the safe call makes empty slots never match, so with slots [A,
        // null] only channel A shows as active.
        val active = uiState.mvChannels.any { it?.id == ch.id }
        // Keyed on onPick and ch, so the click lambda is rebuilt only when either changes.
        val onClick = remember(onPick, ch) { { onPick(ch) } }
        // The focus requester goes on the first channel rather than on index 0, which could be a
        // divider, and pressing up from that row moves focus to the search button.
        MvPickerItem(channel = ch, active = active, onClick = onClick,
            modifier = if (i == firstNonNullIdx) Modifier
                .focusRequester(firstItemFr)
                .focusProperties(remember<FocusProperties.() -> Unit> { { up = searchBtnFr } })
            else Modifier)
    }
}
