/*
 * Records the names of the given categories as seen under the "movies" section of ParentalControl.
 */
package com.solderel.tv.screens.movies

import com.solderel.tv.data.model.XtreamCategory
import com.solderel.tv.lib.ParentalControl

internal suspend fun recordSeenMovieCategories(cats: List<XtreamCategory>) {
    ParentalControl.recordSeenCategories("movies", cats.map { it.categoryName })
}
