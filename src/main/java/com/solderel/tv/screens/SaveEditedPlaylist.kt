/*
 * Renames the playlist being edited to the trimmed name, saves the whole list to preferences, and
 * only then publishes it to the UI state. If that playlist is the active one, plActivate runs with
 * the updated list. A success message shows for two seconds before closeAdd resets the form.
 * Errors put the exception message in testError.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import kotlinx.coroutines.delay

// ══════════════════════════════════════════════════════════════════════
//  EXTERNAL HELPERS
// ══════════════════════════════════════════════════════════════════════

suspend fun saveEditedPlaylist(
    prefs: AppPreferences,
    playlists: MutableState<List<PlaylistData>>,
    editingId: MutableState<String?>,
    xtName: MutableState<String>,
    activeId: MutableState<String?>,
    testResult: MutableState<String?>,
    addStep: MutableState<String>,
    showAdd: MutableState<Boolean>,
    addMethod: MutableState<String>,
    xtServer: MutableState<String>,
    xtUser: MutableState<String>,
    xtPass: MutableState<String>,
    m3uName: MutableState<String>,
    m3uUrl: MutableState<String>,
    testError: MutableState<String?>,
    saving: MutableState<Boolean>,
    qrStatus: MutableState<String?>
) {
    try {
        val updated = playlists.value.map { pl ->
            if (pl.id == editingId.value)
                pl.copy(name = xtName.value.trim())
            else pl
        }
        prefs.setAllPlaylists(updated)
        if (activeId.value == editingId.value) {
            // If editingId matches no playlist while equal to activeId, this throws and the catch
            // reports it.
            val edited = updated.find { it.id == editingId.value }!!
            plActivate(edited, updated, prefs)
        }
        playlists.value = updated
        testResult.value = "✓ ${I18n.t("pl_saved")}"
        addStep.value = "success"
        delay(2000)
        closeAdd(showAdd, addMethod, addStep, editingId, xtName, xtServer, xtUser, xtPass, m3uName, m3uUrl, testResult, testError, saving, qrStatus)
    } catch (e: Exception) {
        testError.value = e.message
    } finally {
        // Runs on success and failure alike, so the saving flag never stays set.
        saving.value = false
    }
}
