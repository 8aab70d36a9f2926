package com.solderel.tv.screens.livetv

import kotlinx.coroutines.flow.FlowCollector

/* ── event observers ─────────────────────────────────────────────────────── */

/** Reloads the view model for the new profile whenever the profile changes. */
internal class ProfileChangedCollector(private val viewModel: LiveTVViewModel) : FlowCollector<String> {
    /**
     * The emitted value is ignored; every emission, even a repeated one, triggers a reload.
     */
    override suspend fun emit(value: String) {
        viewModel.reloadForProfile()
    }
}
