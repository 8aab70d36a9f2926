/*
 * A flow collector that, on each emitted string, fetches parental-control category names from the
 * stored playlist without a reload. It catches any exception, so emit never throws into the flow.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.ParentalControl
import kotlinx.coroutines.flow.FlowCollector

public class PrefetchCategoriesCollector<T>(
  private val prefs: AppPreferences,
) : FlowCollector<String> {
  override suspend fun emit(`value`: String) {
    try {
          ParentalControl.prefetchCategoriesFromPlaylist(prefs.getPlaylist())
      } catch (_: Exception) {
          // Prefetch failures are ignored
      }
  }
}
