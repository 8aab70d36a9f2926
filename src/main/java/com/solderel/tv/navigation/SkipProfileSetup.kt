package com.solderel.tv.navigation

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences

public suspend fun skipProfileSetup(prefs: AppPreferences, currentScreen: MutableState<NavState>) {
    prefs.setProfilesMode("skipped")
    // Skipping still sets an active id, using the fixed "default" profile.
    prefs.setActiveProfileId("default")
    currentScreen.value = NavState.Home()
}
