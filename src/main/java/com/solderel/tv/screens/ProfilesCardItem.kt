/*
 * Renders the profiles card as a lazy-list item and turns its three actions into writes to shared
 * state. An edit records "profile_gear" and the profile's id as the last focus, then calls the
 * caller's onEditProfile. Deleting and avatar picking only store an id, in deleteProfileId or
 * avatarPickerProfileId. On a later composition, if the marker still reads "profile_gear", the
 * saved id is passed to the card as returnFocusProfileId.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.solderel.tv.data.storage.TvProfile
import com.solderel.tv.ui.theme.KenanColors

/** Profiles card item (LazyListScope.item lambda). */
internal class ProfilesCardItem(
    private val colors: KenanColors,
    private val onEditProfile: (TvProfile) -> Unit,
    private val profiles: MutableState<List<TvProfile>>,
    private val activeProfileId: MutableState<String>,
    private val deleteProfileId: MutableState<String?>,
    private val avatarPickerProfileId: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        val profilesValue = profiles.value
        val activeProfileIdValue = activeProfileId.value
        // Return focus to the gear button of the last edited profile.
        val returnFocusProfileId =
            if (settingsLastFocused == "profile_gear")
                // This is null whenever another row set the marker last. For example, after the
                // language row writes "language", no gear is refocused.
                settingsLastEditedProfileId else null
        val onProfileEdit = remember(onEditProfile) {
            { profile: TvProfile ->
                settingsLastFocused = "profile_gear"
                settingsLastEditedProfileId = profile.id
                onEditProfile(profile)
            }
        }
        val onProfileDelete = remember {
            { profile: TvProfile ->
                deleteProfileId.value = profile.id
            }
        }
        // Unlike the other two handlers, this one receives a bare profile id rather than a
        // TvProfile.
        val onAvatarPickerRequest = remember {
            { profileId: String ->
                avatarPickerProfileId.value = profileId
            }
        }
        SettingsProfilesCard(
            profiles = profilesValue,
            activeProfileId = activeProfileIdValue,
            returnFocusProfileId = returnFocusProfileId,
            colors = colors,
            onProfileEdit = onProfileEdit,
            onProfileDelete = onProfileDelete,
            onAvatarPickerRequest = onAvatarPickerRequest,
        )
    }
}
