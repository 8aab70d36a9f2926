/*
 * Lays out a 220 dp tall row of three equal-width tiles, each bound to its own focus requester and
 * click callback. Every click first writes a tag into settingsLastFocused, then calls the caller's
 * callback. The theme click also increments a shared counter and asks for the opposite of the
 * current dark flag. The playlist tile additionally gets a flag that combines the remaining days
 * with the paid state.
 */
package com.solderel.tv.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.solderel.tv.ui.theme.KenanColors

/**
 * The requested value is the negation of colors.isDark at click time, e.g. a dark theme sends
 * false.
 */
private fun onThemeClicked(
  onToggleTheme: (Boolean) -> Unit,
  colors: KenanColors,
  themeClickCount: MutableIntState,
) {
  settingsLastFocused = "theme"
  themeClickCount.intValue += 1
  onToggleTheme(!colors.isDark)
}

@Composable
fun LazyItemScope.SettingsHeaderTiles(
  playlistRequester: FocusRequester,
  onManagePlaylists: () -> Unit,
  colors: KenanColors,
  teamRequester: FocusRequester,
  onTeamLogo: () -> Unit,
  themeRequester: FocusRequester,
  onToggleTheme: (Boolean) -> Unit,
  playlistCount: MutableState<Int>,
  daysRemaining: MutableState<Int>,
  isPaid: MutableState<Boolean>,
  themeClickCount: MutableIntState,
) {
  Row(
    modifier = Modifier.fillMaxWidth().height(220.dp),
    horizontalArrangement = Arrangement.spacedBy(24.dp),
    verticalAlignment = Alignment.Top,
  ) {
    // remember returns the same lambda across recompositions until onManagePlaylists changes.
    val onPlaylistClick = remember(onManagePlaylists) { { settingsLastFocused = "playlist"; onManagePlaylists() } }
    // The last argument is true only when daysRemaining is exactly 0 and isPaid is false; -3 days
    // or a paid account gives false.
    PlaylistTile(Modifier.weight(1f), playlistCount.value, playlistRequester, onPlaylistClick, colors, daysRemaining.value == 0 && !isPaid.value)
    val onTeamClick = remember(onTeamLogo) { { settingsLastFocused = "team"; onTeamLogo() } }
    TeamTile(Modifier.weight(1f), teamRequester, onTeamClick, colors)
    val dark = colors.isDark
    // colors is a key too, so the lambda is rebuilt after a theme change and never negates a stale
    // isDark.
    val onThemeClick = remember(onToggleTheme, colors) { { onThemeClicked(onToggleTheme, colors, themeClickCount) } }
    ThemeTile(Modifier.weight(1f), dark, themeRequester, onThemeClick, colors)
  }
}
