/*
 * Passes a click to TeamLogoStore.toggleWatermark and suspends until it returns.
 */
package com.solderel.tv.screens

import com.solderel.tv.lib.TeamLogoStore

internal suspend fun toggleWatermarkFromClick(ctx: android.content.Context) {
    TeamLogoStore.toggleWatermark(ctx)
}
