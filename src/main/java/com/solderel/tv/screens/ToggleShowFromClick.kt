/*
 * Passes a click to TeamLogoStore.toggleShow and suspends until it returns.
 */
package com.solderel.tv.screens

import com.solderel.tv.lib.TeamLogoStore

internal suspend fun toggleShowFromClick(ctx: android.content.Context) {
    TeamLogoStore.toggleShow(ctx)
}
