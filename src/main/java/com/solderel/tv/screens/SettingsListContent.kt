/*
 * Packs the settings screen's state holders, focus requesters and callbacks into one object that
 * can be passed wherever a LazyListScope builder lambda is expected. Invoking it forwards every
 * captured value unchanged to settingsListContent, together with the receiving scope, and that
 * function builds the list. The MutableState fields are the caller's own holders rather than
 * copies, so a value the list writes through them is visible to the screen that owns them.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.solderel.tv.ui.theme.KenanColors

/**
 * All fields are read-only. A changed plain value such as colors or a callback needs a new
 * instance, while updates inside the MutableState and MutableIntState holders are seen without
 * one.
 */
class SettingsListContent(
  private val playlistRequester: FocusRequester,
  private val onManagePlaylists: () -> Unit,
  private val colors: KenanColors,
  private val teamRequester: FocusRequester,
  private val onTeamLogo: () -> Unit,
  private val themeRequester: FocusRequester,
  private val onToggleTheme: (Boolean) -> Unit,
  private val playlistCount: MutableState<Int>,
  private val daysRemaining: MutableState<Int>,
  private val isPaid: MutableState<Boolean>,
  private val themeClickCount: MutableIntState,
  private val langRequester: FocusRequester,
  private val onLanguage: () -> Unit,
  private val avatarRequester: FocusRequester,
  private val onAvatar: () -> Unit,
  private val logoutRequester: FocusRequester,
  private val showLang: MutableState<Boolean>,
  private val langIndex: MutableState<Int>,
  private val avatarIndex: MutableState<Int>,
  private val showLogout: MutableState<Boolean>,
  private val profileName: MutableState<String>,
  private val onSelectLang: (String) -> Unit,
  private val showLangModal: MutableState<Boolean>,
  private val showAvatarModal: MutableState<Boolean>,
  private val pendingDelete: MutableState<Boolean>,
  private val focusedTab: MutableState<String>,
  private val onRetry: () -> Unit,
  private val dialogOpen: MutableState<Boolean>,
) : (LazyListScope.() -> Unit) {
  /**
   * The receiver of LazyListScope.() -> Unit arrives here as the single parameter.
   */
  override fun invoke(scope: LazyListScope) {
    // The trailing scope is positional. Kotlin accepts that after named arguments only when every
    // named one sits in its own position, so the order of these 28 names must match
    // settingsListContent's parameters.
    settingsListContent(
      playlistRequester = playlistRequester,
      onManagePlaylists = onManagePlaylists,
      colors = colors,
      teamRequester = teamRequester,
      onTeamLogo = onTeamLogo,
      themeRequester = themeRequester,
      onToggleTheme = onToggleTheme,
      playlistCount = playlistCount,
      daysRemaining = daysRemaining,
      isPaid = isPaid,
      themeClickCount = themeClickCount,
      langRequester = langRequester,
      onLanguage = onLanguage,
      avatarRequester = avatarRequester,
      onAvatar = onAvatar,
      logoutRequester = logoutRequester,
      showLang = showLang,
      langIndex = langIndex,
      avatarIndex = avatarIndex,
      showLogout = showLogout,
      profileName = profileName,
      onSelectLang = onSelectLang,
      showLangModal = showLangModal,
      showAvatarModal = showAvatarModal,
      pendingDelete = pendingDelete,
      focusedTab = focusedTab,
      onRetry = onRetry,
      dialogOpen = dialogOpen,
      scope,
    )
  }
}
