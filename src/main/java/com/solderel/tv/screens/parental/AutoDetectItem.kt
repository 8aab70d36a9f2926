/*
 * Shows a banner with the count of auto-detected categories and up to four of their names. It can
 * lock them all in a coroutine from the caller's scope.
 */
package com.solderel.tv.screens.parental

import androidx.compose.runtime.Composable

import com.solderel.tv.lib.ParentalControl
import com.solderel.tv.ui.theme.KenanColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Inline auto-detect banner — suggests categories to lock */
@Composable
fun AutoDetectItem(
  autoDetected: Set<String>,
  scope: CoroutineScope, colors: KenanColors,
) {
  AutoDetectBanner(
    count = autoDetected.size,
    sample = autoDetected.take(4).joinToString(" · "),
    onLockAll = { scope.launch { lockAllDetected(autoDetected) } },
    colors = colors,
  )
}

internal suspend fun lockAllDetected(autoDetected: Set<String>) {
  // Each category is locked in turn, and setup is marked seen only after every lock returns. An
  // empty set just marks it seen.
  autoDetected.forEach { ParentalControl.lockCategory(it) }
  ParentalControl.markSetupSeen()
}
