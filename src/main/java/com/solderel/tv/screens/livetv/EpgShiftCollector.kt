package com.solderel.tv.screens.livetv

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Stores the new EPG shift and bumps the UI state's shift tick so the
 *  screen re-renders its clocks. */
internal class EpgShiftCollector(private val viewModel: LiveTVViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The shift is held on LiveTVViewModel itself, so every instance shares it.
        LiveTVViewModel.epgShiftMinutes = value
        viewModel._uiState.update { s -> s.copy(epgShiftTick = s.epgShiftTick + 1) }
    }
}
