/*
 * Passes a key press to TeamLogoStore.toggleShow and suspends until it returns.
 */
package com.solderel.tv.screens

import com.solderel.tv.lib.TeamLogoStore

internal suspend fun toggleShowFromKey(ctx: android.content.Context) {
    TeamLogoStore.toggleShow(ctx)
}
