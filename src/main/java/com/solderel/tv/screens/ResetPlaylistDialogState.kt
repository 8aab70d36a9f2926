/*
 * Clears the selection, the pending delete, both add forms, the editing target, all form text, the
 * error, loading and password visibility, and sets the form mode back to M3U. It then calls
 * onDismiss.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState

// Devuelve el diálogo a su estado inicial y lo cierra.
private fun resetPlaylistDialogState(
    onDismiss: () -> Unit,
    selectedId: MutableState<String?>,
    confirmDeleteId: MutableState<String?>,
    showAddForm: MutableState<Boolean>,
    showXtreamForm: MutableState<Boolean>,
    formMode: MutableState<PlaylistFormMode>,
    editingPlaylistId: MutableState<String?>,
    addName: MutableState<String>,
    addUrl: MutableState<String>,
    addUsername: MutableState<String>,
    addPassword: MutableState<String>,
    addError: MutableState<String?>,
    addLoading: MutableState<Boolean>,
    showAddPass: MutableState<Boolean>,
    showXPass: MutableState<Boolean>,
) {
    selectedId.value       = null
    confirmDeleteId.value  = null
    showAddForm.value      = false
    showXtreamForm.value   = false
    // M3U is the starting mode, so a reopened dialog shows the M3U form rather than the last mode
    // used.
    formMode.value         = PlaylistFormMode.M3U
    editingPlaylistId.value = null
    addName.value        = ""
    addUrl.value         = ""
    addUsername.value    = ""
    addPassword.value    = ""
    addError.value       = null
    addLoading.value     = false
    showAddPass.value    = false
    showXPass.value      = false
    // This is called last so the dismiss handler already sees the cleared state.
    onDismiss()
}
