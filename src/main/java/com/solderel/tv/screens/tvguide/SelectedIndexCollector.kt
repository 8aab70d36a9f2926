package com.solderel.tv.screens.tvguide

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Pushes each collected index into the model's UI state. */
class SelectedIndexRecorder(private val model: TVGuideViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model._uiState.update { it.copy(selectedIndex = value) }
    }
}
