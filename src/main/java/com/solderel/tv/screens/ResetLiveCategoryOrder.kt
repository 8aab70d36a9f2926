/*
 * Resets the live tab's custom category order for the current live playlist. The current sort mode
 * is saved with an empty order list, and the local order is cleared. The view model then reloads
 * its sort and hide settings afterward, in the same coroutine.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.screens.livetv.LiveTVViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun resetLiveCategoryOrder(
    scope: CoroutineScope,
    preferences: AppPreferences,
    model: LiveTVViewModel,
    livePlKey: MutableState<String>,
    movPlKey: MutableState<String>,
    serPlKey: MutableState<String>,
    liveSort: MutableState<String>,
    movieSort: MutableState<String>,
    seriesSort: MutableState<String>,
    liveOrder: MutableState<List<String>>,
) {
    scope.launch {
        preferences.setLiveTvCategorySettings(
            liveSort.value, emptyList(), livePlKey.value
        )
        liveOrder.value = emptyList()
        model.reloadSortAndHide()
    }
}
