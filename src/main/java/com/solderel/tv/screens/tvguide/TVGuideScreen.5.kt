package com.solderel.tv.screens.tvguide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.solderel.tv.data.model.Channel
import com.solderel.tv.ui.theme.KenanColors

private fun readGuideHeaderFlag(state: MutableState<Boolean>): Boolean {
    val property = state
    return property.value
}

private fun writeGuideHeaderFlag(state: MutableState<Boolean>, value: Boolean) {
    val property = state
    property.value = value
}

// Lays out one channel's row: the channel cell followed by three program cells.
@Composable
private fun ChannelEpgRow(
    colors: KenanColors,
    channel: Channel,
    currentEntry: GuideEpgEntry,
    nextEntry: GuideEpgEntry,
    laterEntry: GuideEpgEntry,
    timeMillis: Long,
    isFirst: Boolean,
    onEntryClick: (GuideEpgEntry, String) -> Unit,
    onFocus: () -> Unit,
) {
    val channelFocusRequester = remember { FocusRequester() }
    // Keyed on isFirst, so focus is requested again whenever this row becomes the first one.
    LaunchedEffect(isFirst) {
        if (isFirst) {
            // requestFocus throws when the requester is not yet attached to a node, so a failure
            // is swallowed and leaves focus where it is.
            runCatching { channelFocusRequester.requestFocus() }
        }
    }

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SpSm, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Clicking the channel opens the current program's entry.
            ChannelCell(
                colors = colors,
                channel = channel,
                requester = if (isFirst) channelFocusRequester else null,
                onClick = { onChannelEntryClick(onEntryClick, currentEntry, channel) },
                onFocus = onFocus
            )


            Row(
                modifier = Modifier
                    .weight(1f),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {

                // With weights 2:1:1 the current program gets half of the width left after the
                // channel cell and each following program a quarter, e.g. 800dp gives 400, 200 and
                // 200.
                ProgramCell(
                    colors = colors,
                    modifier = Modifier
                        .weight(2f),
                    entry = currentEntry,
                    selected = true,
                    timeMillis = timeMillis,
                    onClick = { onFirstProgramClick(onEntryClick, currentEntry, channel) },
                    onFocus = onFocus
                )

                ProgramCell(
                    colors = colors,
                    modifier = Modifier
                        .weight(1f),
                    entry = nextEntry,
                    selected = false,
                    timeMillis = timeMillis,
                    onClick = { onSecondProgramClick(onEntryClick, nextEntry, channel) }
                )

                ProgramCell(
                    colors = colors,
                    modifier = Modifier
                        .weight(1f),
                    entry = laterEntry,
                    selected = false,
                    timeMillis = timeMillis,
                    onClick = { onThirdProgramClick(onEntryClick, laterEntry, channel) }
                )
            }
        }
    }
}
