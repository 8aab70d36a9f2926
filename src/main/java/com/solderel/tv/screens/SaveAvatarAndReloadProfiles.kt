/*
 * Saves a chosen avatar for one profile, then re-reads the profile list from preferences into the
 * shared state and clears the picker state. These steps run in order, so the state is replaced
 * only after the update call returns.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileStorage
import com.solderel.tv.data.storage.TvProfile

internal class SaveAvatarAndReloadProfiles(
    private val profileStorage: ProfileStorage,
    private val profileId: String,
    private val avatarId: String,
    private val prefs: AppPreferences,
    private val profilesState: MutableState<List<TvProfile>>,
    private val avatarPickerProfileId: MutableState<String?>,
) {
    suspend fun run() {
        profileStorage.updateProfile(profileId, avatarId = avatarId)
        val fresh = prefs.getProfiles()
        profilesState.value = fresh
        // Closes the avatar picker.
        avatarPickerProfileId.value = null
    }
}
