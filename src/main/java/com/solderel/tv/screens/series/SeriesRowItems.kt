/*
 * Builds one grid row of series from the paged items. It hides entries whose category parental
 * control locks, then draws the rest through SeriesRowItem.
 */
package com.solderel.tv.screens.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.ui.theme.KenanColors

internal class SeriesRowItems(
    private val cols: Int,
    private val onSelectSeries: (SeriesItem, String) -> Unit,
    private val stDelegate: State<SeriesUiState>,
    private val itemW: Dp,
    private val itemH: Dp,
    private val colors: KenanColors,
    private val loadedCount: Int,
    private val pagedItems: LazyPagingItems<SeriesItem>,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Parental control: gather items, filter out locked ones
        val list = (0 until cols).mapNotNull { k ->
            val pos = index * cols + k
            if (pos < loadedCount) pagedItems[pos] else null
        }
        // Reading tick as Compose state makes it a remember key, so the filter reruns whenever tick changes.
        val pcTick = ParentalControl.tick.collectAsState().value
        val filtered = remember(list, pcTick) {
            // The list passes unchanged when parental control is off, a PIN session is valid or no
            // locks exist.
            if (!ParentalControl.isEnabled() || ParentalControl.isPinSessionValid() || !ParentalControl.hasAnyLocks()) {
                list
            } else {
                list.filter { s ->
                    val pk = s.playlistKey
                    // A series that has a playlistKey is checked against that playlist's category
                    // locks, and otherwise against the global ones.
                    if (pk != null) ParentalControl.canAccessCategoryForPlaylist(s.category, pk)
                    else ParentalControl.canAccessCategory(s.category)
                }
            }
        }
        // A row whose items are all filtered out emits nothing.
        if (filtered.isNotEmpty()) {
            val rowKey = index + 10000
            SeriesRowItem(
                series = filtered,
                index = rowKey,
                favorites = stDelegate.value.favorites,
                onSelect = { s ->
                    onSelectSeries(s, stDelegate.value.activeCategory)
                },
                itemWidth = itemW,
                itemHeight = itemH,
                null,
                colors = colors
            )
        }
    }
}
