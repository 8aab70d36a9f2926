/*
 * Marks one playlist as awaiting delete confirmation by putting its id into the shared state.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState

import com.solderel.tv.data.model.PlaylistData

internal class ConfirmDeleteAction(
    private val pl: PlaylistData,
    private val confirmDeleteId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        confirmDeleteId.value = pl.id
    }
}
