/*
 * Jumps the lazy list to item 0 at once, without animated scrolling.
 */
package com.solderel.tv.screens.movies

import androidx.compose.foundation.lazy.LazyListState

suspend fun moviesListScrollToTop(listState: LazyListState) {
    listState.scrollToItem(0)
}
