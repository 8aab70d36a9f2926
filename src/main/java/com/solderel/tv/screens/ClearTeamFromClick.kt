package com.solderel.tv.screens

import com.solderel.tv.lib.TeamLogoStore

/** Suspend call launched from the click path to clear the stored team. */
internal suspend fun clearTeamFromClick(ctx: android.content.Context) {
    // Suspends the caller until TeamLogoStore.clearTeam returns; no click-specific handling here.
    TeamLogoStore.clearTeam(ctx)
}
