/*
 * Declares a plain, non-composable function that takes a CoroutineScope along with AppPreferences,
 * a change callback, and the playlist screen's selection, delete-confirmation, active-playlist and
 * add-form state.
 */
package com.solderel.tv.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

private fun confirmPlaylistDelete(
    coroutineScope: CoroutineScope,
    selectedId: MutableState<String?>,
    confirmDeleteId: MutableState<String?>,
    activeId: MutableState<String?>,
    playlists: MutableState<List<PlaylistData>>,
    pendingAdd: MutableState<Boolean>,
    pendingXtream: MutableState<Boolean>,
    adding: MutableState<Boolean>,
    formMode: MutableState<PlaylistFormMode>,
    preferences: AppPreferences,
    addError: MutableState<String?>,
    name: MutableState<String>,
    url: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    editingPlaylistId: MutableState<String?>,
    showAddPass: MutableState<Boolean>,
    showXPass: MutableState<Boolean>,
    context: Context,
    onPlaylistChanged: () -> Unit,
) {
}
