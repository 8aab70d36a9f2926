/*
 * Turns a category click into a no-argument function. Each call starts a coroutine in the given
 * scope, and that coroutine runs manageCategoriesLaunchBlock with the category name, the
 * preferences, the view model and the shared tab, hidden-set and playlist-key states.
 */
package com.solderel.tv.screens

import kotlinx.coroutines.launch

internal class ManageCategoriesLaunchAction(private val scope: kotlinx.coroutines.CoroutineScope, private val name: String, private val prefs: com.solderel.tv.data.storage.AppPreferences, private val viewModel: com.solderel.tv.screens.livetv.LiveTVViewModel, private val activeTabState: androidx.compose.runtime.MutableState<CatMgrTab>, private val liveHiddenState: androidx.compose.runtime.MutableState<Set<String>>, private val livePlKeyState: androidx.compose.runtime.MutableState<String>, private val movieHiddenState: androidx.compose.runtime.MutableState<Set<String>>, private val movPlKeyState: androidx.compose.runtime.MutableState<String>, private val seriesHiddenState: androidx.compose.runtime.MutableState<Set<String>>, private val serPlKeyState: androidx.compose.runtime.MutableState<String>) : () -> Unit {
    override fun invoke() {
        // invoke returns at once. Repeated clicks start separate coroutines, and nothing here
        // cancels them or runs them one after another.
        scope.launch {
            manageCategoriesLaunchBlock(name, prefs, viewModel, activeTabState, liveHiddenState, livePlKeyState, movieHiddenState, movPlKeyState, seriesHiddenState, serPlKeyState)
        }
    }
}
