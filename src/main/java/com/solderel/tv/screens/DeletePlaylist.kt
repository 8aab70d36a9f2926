/*
 * Removes one playlist and tidies up everything that referred to it. The list is filtered by id,
 * saved through prefs and pushed into the Compose state. The confirmation and selection are then
 * cleared, and an open add dialog is reset. Local data for the playlist is purged and a
 * fingerprint of its source is stored, with failures in either step ignored. The server is then
 * asked to disconnect this device's MAC, after which another playlist is re-activated or, if none
 * remain, pairing state is cleared; onPlaylistDeleted runs in every branch and focus returns to
 * the add button.
 */
package com.solderel.tv.screens

import android.content.Context

import androidx.compose.ui.focus.FocusRequester

import com.solderel.tv.data.api.ApiClient
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.repo.PlaylistCleanup
import com.solderel.tv.data.storage.AppPreferences

import kotlinx.coroutines.delay

suspend fun deletePlaylist(
    pl: PlaylistData,
    prefs: AppPreferences,
    context: Context,
    onPlaylistDeleted: () -> Unit,
    addBtnFr: FocusRequester,
    playlists: androidx.compose.runtime.MutableState<List<PlaylistData>>,
    confirmDeleteId: androidx.compose.runtime.MutableState<String?>,
    selectedId: androidx.compose.runtime.MutableState<String?>,
    showAdd: androidx.compose.runtime.MutableState<Boolean>,
    addMethod: androidx.compose.runtime.MutableState<String>,
    addStep: androidx.compose.runtime.MutableState<String>,
    editingId: androidx.compose.runtime.MutableState<String?>,
    xtName: androidx.compose.runtime.MutableState<String>,
    xtServer: androidx.compose.runtime.MutableState<String>,
    xtUser: androidx.compose.runtime.MutableState<String>,
    xtPass: androidx.compose.runtime.MutableState<String>,
    m3uName: androidx.compose.runtime.MutableState<String>,
    m3uUrl: androidx.compose.runtime.MutableState<String>,
    testResult: androidx.compose.runtime.MutableState<String?>,
    testError: androidx.compose.runtime.MutableState<String?>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    qrStatus: androidx.compose.runtime.MutableState<String?>,
    effectiveMac: androidx.compose.runtime.MutableState<String>,
    activeId: androidx.compose.runtime.MutableState<String?>
) {
    // A playlist without an id cannot be matched in the list, so nothing changes.
    val delId = pl.id ?: return
    val updated = playlists.value.filterNot { it.id == delId }
    prefs.setAllPlaylists(updated)
    playlists.value = updated
    confirmDeleteId.value = null
    selectedId.value = null
    if (showAdd.value) closeAdd(showAdd, addMethod, addStep, editingId,
        xtName, xtServer, xtUser, xtPass, m3uName, m3uUrl, testResult, testError, saving, qrStatus)
    try { PlaylistCleanup.purge(context, pl) } catch (_: Exception) { }
    // An xtream entry gives "xt|server|username"; every other type is keyed by url, so a null url
    // yields "m3u|null".
    val fp = if (pl.type == "xtream") "xt|${pl.xtreamServer}|${pl.xtreamUsername}" else "m3u|${pl.url}"
    try { prefs.setDeletedFingerprint(fp) } catch (_: Exception) {}
    // Up to three disconnect attempts, 1.5 s apart
    var disconnectOk = false
    var retry = 0
    try {
        val resp = ApiClient.apiService.disconnectDevice(mapOf("mac" to effectiveMac.value))
        if (resp.isSuccessful) disconnectOk = true
    } catch (_: Exception) {}
    // Runs only after a failed first call, with at most two extra calls; the outcome does not
    // affect the steps below.
    while (disconnectOk == false && retry < 2) {
        delay(1500)
        retry++
        try {
            val resp = ApiClient.apiService.disconnectDevice(mapOf("mac" to effectiveMac.value))
            if (resp.isSuccessful) disconnectOk = true
        } catch (_: Exception) {}
    }
    when {
        updated.isNotEmpty() -> {
            if (activeId.value == delId) {
                // The deleted playlist was the active one, so the first remaining entry takes its
                // place.
                plActivate(updated[0], updated, prefs)
                activeId.value = updated[0].id
                onPlaylistDeleted()
            } else {
                // The active one moved up when an earlier entry went; its stored index follows it.
                updated.find { it.id == activeId.value }?.let { plActivate(it, updated, prefs) }
                onPlaylistDeleted()
            }
        }
        else -> {
            prefs.clearPlaylist()
            prefs.setIsPaired(false)
            activeId.value = null
            onPlaylistDeleted()
        }
    }
    // Short pause before focusing the add button; a failed focus request is ignored.
    delay(200)
    try { addBtnFr.requestFocus() } catch (_: Exception) {}
}
