/*
 * Comparator that orders watched movies newest first by savedAt.
 */
package com.solderel.tv.screens.movies

internal val watchMovieSavedAtDescending = compareByDescending<WatchMovie> { it.savedAt }
