/*
 * Renders one category row of a lazy list from its index: it looks up the category, reads its lock
 * state for activePlKey and whether it was auto-detected, then passes both to CategoryRow with a
 * toggle action. Collecting ParentalControl.tick makes each row recompose after any lock change,
 * so isLocked is read again.
 */
package com.solderel.tv.screens.parental

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.ui.theme.KenanColors

import kotlinx.coroutines.CoroutineScope

// Item content for the category list: one lockable category row per entry.
internal class ParentalCategoryItem(
    private val items: List<String>,
    private val activePlKey: String,
    private val autoDetected: Set<String>,
    private val colors: KenanColors,
    private val scope: CoroutineScope,
    private val useGlobalLocks: Boolean,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException
        // during composition.
        val category = items[index]
        // Reading tick as Compose state redraws the row when a lock changes.
        ParentalControl.tick.collectAsState().value
        val isLocked = ParentalControl.isCategoryLockedForPlaylist(category, activePlKey)
        val isAutoDetected = category in autoDetected
        // Keyed on all four inputs, so recompositions reuse one action, and a change to any input,
        // such as another playlist key, builds a new one.
        val toggleAction = remember(scope, useGlobalLocks, category, activePlKey) {
            CategoryLockAction(scope, useGlobalLocks, category, activePlKey)
        }
        CategoryRow(
            category = category,
            isLocked = isLocked,
            isAutoDetected = isAutoDetected,
            colors = colors,
            onToggle = toggleAction,
        )
    }
}
