/*
 * Opens the add dialog prefilled to edit an existing playlist. editingId records which entry is
 * being edited, while the selection and any earlier test outcome are cleared. Fields for the
 * playlist's kind are loaded, with nulls becoming empty strings, and any type other than "xtream"
 * is treated as M3U. Only that kind's fields are written, so the other kind keeps its earlier
 * values, and the dialog starts at the "method" step.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState

import com.solderel.tv.data.model.PlaylistData

internal class EditPlaylistAction(
    private val pl: PlaylistData,
    private val editingId: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val testResult: MutableState<String?>,
    private val testError: MutableState<String?>,
    private val addMethod: MutableState<String>,
    private val xtName: MutableState<String>,
    private val xtServer: MutableState<String>,
    private val xtUser: MutableState<String>,
    private val xtPass: MutableState<String>,
    private val m3uName: MutableState<String>,
    private val m3uUrl: MutableState<String>,
    private val addStep: MutableState<String>,
    private val showAdd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingId.value = pl.id
        selectedId.value = null
        testResult.value = null
        testError.value = null
        if (pl.type == "xtream") {
            addMethod.value = "xtream"
            xtName.value = pl.name ?: ""
            xtServer.value = pl.xtreamServer ?: ""
            xtUser.value = pl.xtreamUsername ?: ""
            xtPass.value = pl.xtreamPassword ?: ""
        } else {
            addMethod.value = "m3u"
            m3uName.value = pl.name ?: ""
            m3uUrl.value = pl.url ?: ""
        }
        addStep.value = "method"
        showAdd.value = true
    }
}
