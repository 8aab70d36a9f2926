package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.ProfileStorage
import com.solderel.tv.data.storage.TvProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Delete-profile confirmation card key handler.
 *
 * CENTER / ENTER on KeyUp → delete [profToDelete] from [profileStorage], refresh
 * [profilesState] from [prefs], call [onSwitchProfile] when the deleted
 * profile was active, then dismiss by nulling [deleteProfileIdState].
 * Runs inside [scope] so the storage calls can suspend.
 *
 * All other events are not consumed.
 */
internal class DeleteProfileKeyHandler(
    private val scope: CoroutineScope,
    private val profileStorage: ProfileStorage,
    private val profToDelete: TvProfile,
    private val prefs: com.solderel.tv.data.storage.AppPreferences,
    private val isActive: Boolean,
    private val onSwitchProfile: () -> Unit,
    private val profilesState: MutableState<List<TvProfile>>,
    private val deleteProfileIdState: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // KeyDown is returned unconsumed; only the release acts, so one press fires once.
        if (event.type != KeyEventType.KeyUp) return false
        return when (event.key) {
            Key.DirectionCenter, Key.Enter -> {
                // launch returns at once, so the key is reported consumed before the delete
                // finishes.
                scope.launch {
                    // Same steps, in the same order, as deleteProfileAndReload.
                    profileStorage.deleteProfile(profToDelete.id)
                    profilesState.value = prefs.getProfiles()
                    if (isActive) onSwitchProfile()
                    // Nulled after the refresh and switch, so the card closes only once they have
                    // run.
                    deleteProfileIdState.value = null
                }
                true
            }
            else -> false
        }
    }
}
