/*
 * Saves a renamed playlist by giving the edited entry the trimmed name, persisting the whole list,
 * and calling plActivate when that entry is the active one. The playlists state is set only after
 * storage succeeds. A success step then stays visible for two seconds before closeAdd resets the
 * dialog fields. Failures other than cancellation put the exception message into testError, and
 * saving is cleared on every exit.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.I18n
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun savePlaylistChanges(
    prefs: AppPreferences,
    playlists: MutableState<List<PlaylistData>>,
    editingId: MutableState<String?>,
    m3uName: MutableState<String>,
    activeId: MutableState<String?>,
    testResult: MutableState<String?>,
    addStep: MutableState<String>,
    showAdd: MutableState<Boolean>,
    addMethod: MutableState<String>,
    xtName: MutableState<String>,
    xtServer: MutableState<String>,
    xtUser: MutableState<String>,
    xtPass: MutableState<String>,
    m3uUrl: MutableState<String>,
    testError: MutableState<String?>,
    saving: MutableState<Boolean>,
    qrStatus: MutableState<String?>,
) {
        try {
            // Only the entry whose id equals editingId changes; if none matches, the list is saved
            // unchanged.
            val updatedAll = playlists.value.map {
                if (it.id == editingId.value) it.copy(name = m3uName.value.trim()) else it
            }
            prefs.setAllPlaylists(updatedAll)
            if (activeId.value == editingId.value) {
                plActivate(updatedAll.find { it.id == editingId.value }!!, updatedAll, prefs)
            }
            playlists.value = updatedAll
            testResult.value = I18n.t("pl_saved")
            addStep.value = "success"
            // Keep the success state visible briefly before closing the dialog
            delay(2000)
            closeAdd(
                showAdd,
                addMethod,
                addStep,
                editingId,
                xtName,
                xtServer,
                xtUser,
                xtPass,
                m3uName,
                m3uUrl,
                testResult,
                testError,
                saving,
                qrStatus
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine, for example during the delay, is not
            // shown as an error.
            throw e
        } catch (e: Exception) {
            // Cancellation is passed on above. The message may be null.
            testError.value = e.message
        } finally {
            saving.value = false
        }
    }
