/*
 * Draws the row for one channel in a paged list. It skips slots whose item is not loaded yet, and
 * skips channels whose category parental control blocks while no PIN session is active. It marks
 * the selected and favorite channels, attaches a focus requester, and hands clicks to
 * onChannelSelected.
 */
package com.solderel.tv.screens.livetv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.paging.compose.LazyPagingItems
import com.solderel.tv.data.model.Channel
import com.solderel.tv.lib.ParentalControl

internal class ChannelItemContent(
    private val pagedChannels: LazyPagingItems<Channel>,
    private val selectedRowKey: String?,
    private val selectedChannelId: String,
    private val selectedFocusRequester: FocusRequester,
    private val firstFocusRequester: FocusRequester,
    private val favorites: Set<String>,
    private val onChannelSelected: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // LazyPagingItems returns null for a placeholder that has not loaded yet, so that slot
        // draws nothing.
        val channel = pagedChannels[index] ?: return
        // Hide channels of locked categories while no PIN session is active
        if (ParentalControl.isEnabled() && ParentalControl.hasAnyLocks() && !ParentalControl.isPinSessionValid()) {
            val playlistKey = channel.playlistKey
            // When the channel has a playlistKey, access is checked for that playlist's category.
            // Otherwise only the group name is checked.
            val allowed = if (playlistKey != null)
                ParentalControl.canAccessCategoryForPlaylist(channel.group, playlistKey)
            else
                ParentalControl.canAccessCategory(channel.group)
            if (!allowed) return
        }
        // Primary: match by rowKey; fallback: match by id
        val isSelected = if (selectedRowKey != null && channel.rowKey != null) {
            channel.rowKey == selectedRowKey
        } else {
            channel.id == selectedChannelId
        }
        // The selected row takes the selection requester even at index 0. Row 0 gets
        // firstFocusRequester only when it is not selected.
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
