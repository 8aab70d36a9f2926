/*
 * Packages the playlist-activation step as a reusable (List<Int>) -> Unit, so a caller passes only
 * the chosen indices while the scope, shared Compose state holders, preferences and view model
 * stay fixed from construction.
 */
package com.solderel.tv.screens.livetv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences

import kotlinx.coroutines.CoroutineScope

internal class ActivatePlaylists(
    private val playlistScope: CoroutineScope,
    private val playlists: MutableState<List<PlaylistData>>,
    private val prefs: AppPreferences,
    private val viewModel: LiveTVViewModel,
    private val showPlaylistSwitcher: MutableState<Boolean>,
    private val activePlaylistIndices: MutableState<List<Int>>,
    private val activePlaylistIdx: MutableIntState,
) : (List<Int>) -> Unit {
    /**
     * Forwards every captured value unchanged, with the indices last.
     */
    override fun invoke(indices: List<Int>) = activatePlaylists(
        playlistScope, playlists, prefs, viewModel, showPlaylistSwitcher,
        activePlaylistIndices, activePlaylistIdx, indices,
    )
}
