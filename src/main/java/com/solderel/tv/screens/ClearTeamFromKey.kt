package com.solderel.tv.screens

import com.solderel.tv.lib.TeamLogoStore

/** Suspend call launched by the key handler to clear the stored team. */
internal suspend fun clearTeamFromKey(ctx: android.content.Context) {
    // Suspends the caller until TeamLogoStore.clearTeam returns; no key-specific handling here.
    TeamLogoStore.clearTeam(ctx)
}
