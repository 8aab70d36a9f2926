/*
 * Adds the Manage Categories list rows for the active tab: an optional playlist picker, a header
 * with the tab label and selected count, and one row per selected category. Picking a playlist
 * stores its index, looks up its key and reloads that tab's hidden set from preferences, touching
 * only the active tab's state holders. The first category row is bound to the shared focus
 * requester and asks for focus when it first appears.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solderel.tv.R
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.screens.livetv.LiveTVViewModel
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun LazyListScope.ManageCategoriesPickerAndSelected(
    items: List<String>,
    activeTab: MutableState<CatMgrTab>,
    colors: KenanColors,
    selected: Set<String>,
    focusRequester: FocusRequester,
    scope: CoroutineScope,
    preferences: AppPreferences,
    model: LiveTVViewModel,
    activeListIdx: MutableIntState,
    livePlKey: MutableState<String>,
    liveHidden: MutableState<Set<String>>,
    movPlKey: MutableState<String>,
    movieHidden: MutableState<Set<String>>,
    serPlKey: MutableState<String>,
    seriesHidden: MutableState<Set<String>>,
) {
    // Playlist picker
    if (items.size > 1) {
        // The picker is built only when there are two or more playlists. Its heading color follows
        // the tab: accent for live, yellow for movies and primary for series.
        item {
            Text(
                stringResource(R.string.manage_categories_playlist_select),
                style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold,
                color = when (activeTab.value) {
                    CatMgrTab.LIVE -> colors.accent; CatMgrTab.MOVIES -> colors.yellow; CatMgrTab.SERIES -> colors.primary
                },
                modifier = Modifier.padding(start = 4.dp)
            )
        }
        items(items.size) { idx ->
            PlaylistPickerItem(
                name = items[idx], isSelected = idx == activeListIdx.intValue, colors = colors,
                onClick = {
                    scope.launch {
                        // The index is set before the key lookup so the picker highlight moves
                        // first. The work runs in a coroutine so the click handler returns at
                        // once.
                        activeListIdx.intValue = idx
                        val k = getPlaylistKey(items[idx])
                        // Only the active tab's key and hidden set change, so the other tabs keep
                        // the playlist they had. The live branch also reloads the view model's
                        // hidden categories.
                        when (activeTab.value) {
                            CatMgrTab.LIVE -> {
                                livePlKey.value = k
                                liveHidden.value = preferences.getHiddenLiveTvCategories(k)
                                model.reloadHiddenCategories()
                            }
                            CatMgrTab.MOVIES -> { movPlKey.value = k; movieHidden.value = preferences.getHiddenMovieCategories(k) }
                            CatMgrTab.SERIES -> { serPlKey.value = k; seriesHidden.value = preferences.getHiddenSeriesCategories(k) }
                        }
                    }
                }
            )
        }
    }

    // Selected categories
    item {
        Spacer(Modifier.height(12.dp))
        Text(getTabLabel(activeTab), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
            color = getTabColor(activeTab, colors), modifier = Modifier.padding(horizontal = 8.dp))
        Text(stringResource(R.string.manage_categories_selected_count, selected.size),
            style = MaterialTheme.typography.bodySmall, color = colors.textMuted,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
    }

    // Keys come from the position, so duplicate category names can't clash. Remembered focus flags
    // stay with the row position rather than with the name.
    itemsIndexed(selected.toList(), key = { i, _ -> "L$i" }) { idx, cat ->
        var fs by remember { mutableStateOf(false) }
        var ff by remember { mutableStateOf(false) }
        // Runs once when the row enters composition. Only the first row requests focus, and a
        // failure, such as the requester not yet being attached, is ignored.
        LaunchedEffect(Unit) { if (idx == 0) try { focusRequester.requestFocus() } catch (_: Exception) {} }
        // Every row but the first gets a fresh requester on each recomposition. fs tracks focus on
        // the row itself, and ff tracks focus anywhere within it.
        SelectedCategoryItem(cat, colors, ff, fs,
            Modifier.focusRequester(if (idx == 0) focusRequester else FocusRequester())
                .onFocusChanged { fs = it.isFocused }.onFocusChanged { ff = it.hasFocus })
    }
}
