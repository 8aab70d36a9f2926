package com.solderel.tv.screens

import androidx.compose.runtime.Composable
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.ui.theme.KenanColors

// Fila de una playlist con sus acciones de selección, activación, refresco y borrado.
@Composable
private fun playlistManagerRowContent(
    pl: PlaylistData,
    isActive: Boolean,
    isSelected: Boolean,
    isConfirmingDelete: Boolean,
    colors: KenanColors,
    onSelect: () -> Unit,
    onActivate: () -> Unit,
    onRefresh: () -> Unit,
    onRequestDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    isRefreshing: Boolean = false,
) {
}
