/*
 * Jumps the list to its first item without animation; must run inside a coroutine.
 */
package com.solderel.tv.screens.series

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollListToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
