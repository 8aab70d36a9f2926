/*
 * Draws one row of the category-management list. It takes the category name at index i, checks
 * whether curHidden contains that name, and passes both to CatMgrRow together with a focus
 * requester, the theme colors and a click action. Only row 0 uses the shared firstRowRequester and
 * runs a focus effect. Clicking a row runs ManageCategoriesLaunchAction for that name, which uses
 * the shared tab, hidden-set and playlist-key states.
 */
package com.solderel.tv.screens

class ManageCategoriesRowContent(private val items: List<String>, private val curHidden: Set<String>, private val firstRowRequester: androidx.compose.ui.focus.FocusRequester, private val sortedCats: List<String>, private val colors: com.solderel.tv.ui.theme.KenanColors, private val scope: kotlinx.coroutines.CoroutineScope, private val prefs: com.solderel.tv.data.storage.AppPreferences, private val viewModel: com.solderel.tv.screens.livetv.LiveTVViewModel, private val activeTabState: androidx.compose.runtime.MutableState<CatMgrTab>, private val activeListIdxState: androidx.compose.runtime.MutableIntState, private val liveHiddenState: androidx.compose.runtime.MutableState<Set<String>>, private val livePlKeyState: androidx.compose.runtime.MutableState<String>, private val movieHiddenState: androidx.compose.runtime.MutableState<Set<String>>, private val movPlKeyState: androidx.compose.runtime.MutableState<String>, private val seriesHiddenState: androidx.compose.runtime.MutableState<Set<String>>, private val serPlKeyState: androidx.compose.runtime.MutableState<String>) {
    @androidx.compose.runtime.Composable
    operator fun invoke(lazyItemScope: androidx.compose.foundation.lazy.LazyItemScope, i: Int) {
        val s = items[i]
        val contains = curHidden.contains(s)
        // Row 0 needs the shared requester so that the focus effect can move focus to it. Every
        // other row gets its own requester, remembered at its place in the composition.
        val requester = if (i == 0) firstRowRequester else androidx.compose.runtime.remember { androidx.compose.ui.focus.FocusRequester() }
        if (i == 0) {
            val tab = activeTabState.value
            val integer = activeListIdxState.intValue
            val integer1 = sortedCats.size
            // The effect restarts whenever the tab, the list index or the category count changes.
            // For example, switching from live to movies runs manageCategoriesFocusEffect again.
            androidx.compose.runtime.LaunchedEffect(tab, integer, integer1) { manageCategoriesFocusEffect(firstRowRequester) }
        }
        // Keyed only on scope, name, prefs and view model. The state holders are not keys, so the
        // same action object is reused while those four stay the same.
        val onClick = androidx.compose.runtime.remember(scope, s, prefs, viewModel) { ManageCategoriesLaunchAction(scope, s, prefs, viewModel, activeTabState, liveHiddenState, livePlKeyState, movieHiddenState, movPlKeyState, seriesHiddenState, serPlKeyState) }
        CatMgrRow(s, contains, requester, colors, onClick)
    }
}
