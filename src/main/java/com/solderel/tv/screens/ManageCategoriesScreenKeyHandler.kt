/*
 * Handles a key event on one playlist row of the Manage Categories screen. Releasing the center or
 * Enter key launches a coroutine that marks this row's index active. It then passes the row's
 * playlist, along with every tab's key, sort, order, category and hidden-set holder, to
 * loadForPlaylist. The returned value tells the caller whether the event was consumed.
 */
package com.solderel.tv.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.screens.livetv.LiveTVViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun ManageCategoriesScreenKeyHandler(
    scope: CoroutineScope,
    idx: Int,
    playlist: PlaylistData,
    activeListIdx: MutableIntState,
    preferences: AppPreferences,
    context: Context,
    livePlKey: MutableState<String>,
    movPlKey: MutableState<String>,
    serPlKey: MutableState<String>,
    liveSort: MutableState<String>,
    movieSort: MutableState<String>,
    seriesSort: MutableState<String>,
    liveOrder: MutableState<List<String>>,
    movieOrder: MutableState<List<String>>,
    seriesOrder: MutableState<List<String>>,
    viewModel: LiveTVViewModel,
    liveHidden: MutableState<Set<String>>,
    liveCats: MutableState<List<String>>,
    movieCats: MutableState<List<String>>,
    seriesCats: MutableState<List<String>>,
    movieHidden: MutableState<Set<String>>,
    seriesHidden: MutableState<Set<String>>,
    ev: KeyEvent,
): Boolean {
    // Select the playlist when the center or enter key is released
    return if (ev.type == KeyEventType.KeyUp && (ev.key == Key.DirectionCenter || ev.key == Key.Enter)) {
        scope.launch {
            // The index is set before loading, so the selection changes while the load is still
            // running.
            activeListIdx.intValue = idx
            loadForPlaylist(preferences, context,
                livePlKey, movPlKey, serPlKey,
                liveSort, movieSort, seriesSort,
                liveOrder, movieOrder, seriesOrder,
                viewModel, liveHidden, liveCats,
                movieCats, seriesCats,
                movieHidden, seriesHidden, playlist)
        }
        // The event is reported as consumed as soon as the load is launched, not when it finishes.
        true
    } else {
        // Key-down events and other keys return false, which leaves them to normal handling such
        // as focus movement.
        false
    }
}
