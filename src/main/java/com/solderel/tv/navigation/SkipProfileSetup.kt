/*
 * Marks profile setup as skipped, makes the "default" id active, and navigates Home.
 */
package com.solderel.tv.navigation

import com.solderel.tv.data.storage.AppPreferences

public suspend fun skipProfileSetup(prefs: AppPreferences, onShowRemote: (NavState) -> Unit) {
    prefs.setProfilesMode("skipped")
    prefs.setActiveProfileId("default")
    onShowRemote(NavState.Home())
}
