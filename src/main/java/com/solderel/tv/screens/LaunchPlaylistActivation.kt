/*
 * Starts playlist activation in a coroutine. When activation finishes, it marks the playlist
 * active, clears the selection and notifies the caller.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Activa la playlist en segundo plano y después actualiza el estado de la pantalla.
internal fun launchPlaylistActivation(
    scope: CoroutineScope,
    pl: PlaylistData,
    prefs: AppPreferences,
    onPlaylistChanged: () -> Unit,
    playlists: MutableState<List<PlaylistData>>,
    activeId: MutableState<String?>,
    selectedId: MutableState<String?>,
) {
    scope.launch {
        // This call completes before the state updates below run. If it throws, the coroutine ends
        // and activeId, selectedId and the callback are left untouched.
        plActivate(pl, playlists.value, prefs)
        activeId.value = pl.id
        selectedId.value = null
        onPlaylistChanged()
    }
}
