package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.model.PlaylistData

// Alterna la selección de la playlist y cancela cualquier borrado pendiente.
internal fun selectPlaylistAction(
    pl: PlaylistData,
    selectedId: MutableState<String?>,
    confirmDeleteId: MutableState<String?>,
) {
    // Tapping the already selected playlist deselects it.
    selectedId.value = if (selectedId.value == pl.id) null else pl.id
    // Any pending delete confirmation is dropped.
    confirmDeleteId.value = null
}
