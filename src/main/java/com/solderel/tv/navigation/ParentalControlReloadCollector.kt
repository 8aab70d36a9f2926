/*
 * A flow collector that, on each emitted string, reloads parental-control data and then fetches
 * category names from the stored playlist again. It never reads the emitted string.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.ParentalControl
import kotlinx.coroutines.flow.FlowCollector

public class ParentalControlReloadCollector<T>(
  private val prefs: AppPreferences,
) : FlowCollector<String> {
  override suspend fun emit(`value`: String) {
    ParentalControl.reload()
      // Preload category names from the playlist
    try {
          // When this throws, the reload above still stays in effect.
          ParentalControl.prefetchCategoriesFromPlaylist(prefs.getPlaylist())
      } catch (_: Exception) {
          // Prefetch failures are ignored
      }
  }
}
