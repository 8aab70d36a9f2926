/*
 * Reports the distinct non-blank categories of in-memory movies to parental control under
 * "movies".
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.lib.ParentalControl

internal suspend fun recordMemCategories(memCached: List<Movie>) {
    ParentalControl.recordSeenCategories("movies", memCached.mapNotNull { it.category?.ifBlank { null } }.distinct())
}
