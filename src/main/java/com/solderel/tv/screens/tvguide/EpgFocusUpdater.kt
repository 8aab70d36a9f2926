/*
 * Writes a focused guide entry and its channel name into two shared Compose states in one call;
 * the entry may be null while the name is still set.
 */
package com.solderel.tv.screens.tvguide

import androidx.compose.runtime.MutableState

private class EpgFocusUpdater(
    private val focusedEntry: MutableState<GuideEpgEntry?>,
    private val focusedChName: MutableState<String>
) : (GuideEpgEntry?, String) -> Unit {
    override fun invoke(entry: GuideEpgEntry?, chName: String) {
        focusedEntry.value = entry
        focusedChName.value = chName
    }
}
