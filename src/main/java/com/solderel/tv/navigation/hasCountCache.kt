/*
 * Suspending read of the home-count string stored under the given cache key; may be null.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences

private suspend fun hasCountCache(prefs: AppPreferences, cacheKey: String): String? =
    prefs.getHomeCounts(cacheKey)
