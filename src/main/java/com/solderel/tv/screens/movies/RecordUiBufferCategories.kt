/*
 * Reports the distinct categories of buffered movies to parental control under "movies".
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.lib.ParentalControl

internal suspend fun recordUiBufferCategories(uiBuffer: ArrayList<Movie>) {
    // Blank categories become null so that mapNotNull drops them with the nulls.
    ParentalControl.recordSeenCategories("movies", uiBuffer.mapNotNull { it.category?.ifBlank { null } }.distinct())
}
