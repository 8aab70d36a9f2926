/*
 * Draws one row of a plain channel list, with no parental-control filtering. It marks the selected
 * row by rowKey when both keys are present and by id otherwise. The selected row receives
 * selectedFocusRequester, and row 0 receives firstFocusRequester unless it is selected. Favorites
 * are matched by channel id.
 */
package com.solderel.tv.screens.livetv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import com.solderel.tv.data.model.Channel

internal class ChannelItemsIndexedContent(
    private val items: List<Channel>,
    private val selectedRowKey: String?,
    private val selectedChannelId: String,
    private val selectedFocusRequester: FocusRequester,
    private val firstFocusRequester: FocusRequester,
    private val favorites: Set<String>,
    private val onChannelSelected: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // items[index] throws for an index outside the list.
        val channel = items[index]
        val isSelected = if (selectedRowKey != null && channel.rowKey != null) {
            channel.rowKey == selectedRowKey
        } else {
            channel.id == selectedChannelId
        }
        val focusReq = when {
            isSelected -> selectedFocusRequester
            index == 0 -> firstFocusRequester
            else -> null
        }
        ChannelItemRow(
            channel = channel,
            isSelected = isSelected,
            isFavorite = channel.id in favorites,
            focusRequester = focusReq,
            onClick = { onChannelSelected(channel) }
        )
    }
}
