/*
 * Backs a TV profile-selection screen by reading and writing Compose MutableState holders.
 * loadProfiles fills the profile list and active id from AppPreferences while a loading flag is
 * raised. Back handling clears a selection before leaving, and a profile switch saves the active
 * id in a coroutine before telling the caller.
 */
package com.solderel.tv.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.TvProfile
import kotlin.comparisons.maxOf
import kotlinx.coroutines.launch

// Scales a dp value, never going below 1.dp.
fun maxDp(base: Float, scale: Float): Float {
    val scaledDp = Dp((base * scale))
    // Works on dp units and then returns the raw float: base 0.5 with scale 1.5 gives 0.75 dp,
    // which is raised to 1; base 10 with scale 2 gives 20.
    return maxOf((scaledDp), (1f.dp)).value
}

private fun readProfiles(state: MutableState<List<TvProfile>>): List<TvProfile> {
    return state.value
}

private fun currentText(state: MutableState<String>): String {
    return state.value
}

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun currentMessage(state: MutableState<String>): String {
    return state.value
}

private fun readSelected(state: MutableState<TvProfile?>): TvProfile? {
    return state.value
}

suspend fun loadProfiles(
    preferences: AppPreferences,
    loading: MutableState<Boolean>,
    profiles: MutableState<List<TvProfile>>,
    activeId: MutableState<String>
) {
    // The flag is raised before both reads and lowered only after both results are stored.
    setLoading(loading, true)
    setProfiles(profiles, preferences.getProfiles())
    setActiveId(activeId, preferences.getActiveProfileId())
    setLoading(loading, false)
}

// Back first clears the selected profile; only with nothing selected does it leave the screen.
private fun handleBack(onBack: (() -> Unit)?, selected: MutableState<TvProfile?>) {
    if (readSelected(selected) != null) {
        setSelectedProfile(selected, null)
    } else {
        onBack?.invoke()
    }
}

private fun launchProfileSwitch(
    scope: kotlinx.coroutines.CoroutineScope,
    preferences: AppPreferences,
    profile: TvProfile,
    onSwitched: (TvProfile) -> Unit
) {
    // Returns at once; onSwitched runs only after setActiveProfileId completes, so the new id is
    // already saved when the callback fires.
    scope.launch {
        preferences.setActiveProfileId(profile.id)
        onSwitched(profile)
    }
}

private fun selectProfileInState(profile: TvProfile, state: MutableState<TvProfile?>) {
    setSelectedProfile(state, profile)
}
