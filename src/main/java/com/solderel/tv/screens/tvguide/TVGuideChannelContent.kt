/*
 * Adds one lazy-list row per channel. Each row finds its EPG entries in epgMap by the id taken
 * from the channel URL, picks the entry airing at the shifted time and the two after it, and
 * writes focus changes into two MutableStates the caller owns.
 */
package com.solderel.tv.screens.tvguide

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.solderel.tv.data.model.Channel
import com.solderel.tv.ui.theme.KenanColors

internal fun LazyListScope.TVGuideChannelContent(
    items: List<Channel>,
    colors: KenanColors,
    onPlayChannel: (Channel) -> Unit,
    uiState: State<TVGuideUiState>,
    focusedEntry: MutableState<GuideEpgEntry?>,
    focusedChName: MutableState<String?>,
) {
    itemsIndexed(items) { idx, ch ->
        val sid = extractStreamIdFromUrl(ch.url)
        // A URL that yields no id, or an id missing from epgMap, gives an empty list, so looked,
        // n1 and n2 are all null.
        val epgList = sid?.let { uiState.value.epgMap[it] } ?: emptyList()
        // The shift is in minutes, so a shift of 30 puts checkTime 1,800,000 ms before nowMs.
        val checkTime = uiState.value.nowMs - uiState.value.epgShiftMinutes * 60_000L
        // Entry airing at the shifted time, then the two entries that follow it.
        val looked = epgList.firstOrNull { checkTime >= it.startMs && checkTime < it.endMs }
        // Each search takes the first match in list order, starting from looked's end, or from
        // checkTime when nothing airs then.
        val n1 = epgList.firstOrNull { it.startMs >= (looked?.endMs ?: checkTime) }
        val n2 = epgList.firstOrNull { it.startMs >= (n1?.endMs ?: looked?.endMs ?: checkTime) }
        val isFirstRow = idx == 0

        ChannelEpgRow(
            colors          = colors,
            ch              = ch,
            looked          = looked,
            n1              = n1,
            n2              = n2,
            rowNowMs        = checkTime,
            isFirstRow      = isFirstRow,
            onEntryFocused  = remember {
                { entry: GuideEpgEntry?, chName: String? ->
                    focusedEntry.value  = entry
                    focusedChName.value = chName
                }
            },
            onPlayChannel   = remember(onPlayChannel, ch) { { onPlayChannel(ch) } },
        )
    }
}
