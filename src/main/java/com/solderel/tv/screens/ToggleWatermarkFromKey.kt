/*
 * Passes a key press to TeamLogoStore.toggleWatermark and suspends until it returns.
 */
package com.solderel.tv.screens

import com.solderel.tv.lib.TeamLogoStore

internal suspend fun toggleWatermarkFromKey(ctx: android.content.Context) {
    TeamLogoStore.toggleWatermark(ctx)
}
