/*
 * Passes the opacity percentage from a key press unchanged to TeamLogoStore.setWatermarkOpacity.
 */
package com.solderel.tv.screens

import com.solderel.tv.lib.TeamLogoStore

internal suspend fun setWatermarkOpacityFromKey(ctx: android.content.Context, pct: Int) {
    TeamLogoStore.setWatermarkOpacity(ctx, pct)
}
