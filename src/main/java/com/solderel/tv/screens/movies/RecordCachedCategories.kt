/*
 * Reports the distinct categories of cached movies to parental control under "movies".
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.lib.ParentalControl

internal suspend fun recordCachedCategories(cached: List<Movie>) {
    // Null and blank categories are dropped before duplicates are removed.
    ParentalControl.recordSeenCategories("movies", cached.mapNotNull { it.category?.ifBlank { null } }.distinct())
}
