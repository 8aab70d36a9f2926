/*
 * Suspending function object that returns the active playlist index read from the app preferences.
 */
package com.solderel.tv.screens.parental

import com.solderel.tv.data.storage.AppPreferences
import kotlinx.coroutines.CoroutineScope

internal class ActivePlaylistIndexLoader(private val prefs: AppPreferences) {
    suspend operator fun invoke(scope: CoroutineScope): Int = prefs.getActivePlaylistIndex()
}
