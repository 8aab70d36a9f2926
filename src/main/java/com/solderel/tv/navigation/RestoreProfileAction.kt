/*
 * Wraps restoreProfile as a (TvProfile) -> Unit callback. Each call launches a coroutine in the
 * given scope. Its navigation target is written into the shared MutableState. invoke returns at
 * once, before the profile is stored or the state changes.
 */
package com.solderel.tv.navigation

import androidx.compose.runtime.MutableState
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.TvProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public class RestoreProfileAction(
  public val scope: CoroutineScope,
  public val preferences: AppPreferences,
  public val onThemeChange: Function1<Boolean, Unit>,
  public val edit: NavState.ProfileEdit,
  public val state: MutableState<NavState>,
) : Function1<TvProfile, Unit> {
  override fun invoke(profile: TvProfile) {
      scope.launch {
          restoreProfile(
              prefs = preferences,
              savedProfile = profile,
              onThemeChange = onThemeChange,
              edit = edit,
              onShowRemote = { state.value = it },
          )
      }
  }
}
