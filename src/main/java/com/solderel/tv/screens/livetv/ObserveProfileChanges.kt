/*
 * Collects profile-change events, reloading the view model for each emitted profile.
 */
package com.solderel.tv.screens.livetv

import com.solderel.tv.data.storage.ProfileEvents

internal suspend fun LiveTVViewModel.observeProfileChanges() {
    ProfileEvents.profileChanged.collect(ProfileChangedCollector(this))
}
