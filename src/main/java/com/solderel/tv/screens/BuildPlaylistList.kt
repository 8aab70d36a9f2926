/*
 * Declares a LazyListScope extension that receives the playlist manager's shared screen state as
 * MutableState holders. Any value it writes through them is seen by the caller that owns them.
 */
package com.solderel.tv.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.ui.theme.KenanColors
import kotlinx.coroutines.CoroutineScope

/**
 * Because it extends LazyListScope, it can only be called inside a lazy list's content lambda,
 * such as LazyColumn's. The MutableState arguments are the caller's own holders, so the caller has
 * to keep them stable across recompositions, for example with remember.
 */
private fun LazyListScope.buildPlaylistList(
    playlists: MutableState<List<PlaylistData>>,
    colors: KenanColors,
    scope: CoroutineScope,
    prefs: AppPreferences,
    onPlaylistChanged: () -> Unit,
    context: Context,
    onDismiss: () -> Unit,
    activeId: MutableState<String?>,
    selectedId: MutableState<String?>,
    confirmDeleteId: MutableState<String?>,
    editingPlaylistId: MutableState<String?>,
    showAddForm: MutableState<Boolean>,
    showXtreamForm: MutableState<Boolean>,
    addMode: MutableState<PlaylistFormMode>,
    addName: MutableState<String>,
    addUrl: MutableState<String>,
    addUsername: MutableState<String>,
    addPassword: MutableState<String>,
    addError: MutableState<String?>,
    addLoading: MutableState<Boolean>,
    showAddPass: MutableState<Boolean>,
    showXPass: MutableState<Boolean>,
    nameFR: FocusRequester,
    refreshingId: MutableState<String?>,
    deviceMac: MutableState<String>,
    statusMessage: MutableState<String?>,
) {
}
