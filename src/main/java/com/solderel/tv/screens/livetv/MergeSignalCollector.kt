package com.solderel.tv.screens.livetv

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class MergeSignalCollector(private val viewModel: LiveTVViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Load every active playlist after the first (the primary) into Room,
        // skipping indices that no longer point at a stored playlist.
        val prefs = viewModel.prefs
        val all = prefs.getAllPlaylists()
        val actives = prefs.getActivePlaylists()
        // With zero or one active index nothing loads, but categories still reload.
        for (idx in actives.drop(1)) {
            all.getOrNull(idx)?.let { viewModel.loadSecondaryToRoom(it) }
        }
        // Wait briefly, then re-render the merged categories.
        delay(800)
        viewModel.reloadMergedCategories()
    }
}
