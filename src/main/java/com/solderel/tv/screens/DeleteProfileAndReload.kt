package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileStorage
import com.solderel.tv.data.storage.TvProfile

/**
 * Deletes [profToDelete], refreshes the profiles list, and calls
 * [onSwitchProfile] if the deleted profile was active. Always clears the
 * dialog state.
 */
internal suspend fun deleteProfileAndReload(
    profileStorage: ProfileStorage,
    profToDelete: TvProfile,
    prefs: AppPreferences,
    isActive: Boolean,
    onSwitchProfile: () -> Unit,
    profilesState: MutableState<List<TvProfile>>,
    deleteProfileIdState: MutableState<String?>,
) {
    profileStorage.deleteProfile(profToDelete.id)
    // Reloaded after the delete, so the list no longer holds the removed profile.
    profilesState.value = prefs.getProfiles()
    if (isActive) onSwitchProfile()
    // Cleared last, so the dialog stays until the list and active profile are updated.
    deleteProfileIdState.value = null
}
