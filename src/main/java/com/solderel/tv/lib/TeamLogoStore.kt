package com.solderel.tv.lib

import android.content.Context

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.google.gson.Gson
import com.solderel.tv.data.storage.currentProfileId
import com.solderel.tv.data.storage.dataStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Per-profile favorite team logo plus its visibility toggles.
 *
 * State is exposed as StateFlows so UI can react to changes without
 * re-reading DataStore.
 */
object TeamLogoStore {
    private val gson = Gson()

    /**
     * Keys embed the profile id, so each profile keeps separate settings.
     */
    private fun teamKey(pid: String) = stringPreferencesKey("tv_p_${pid}_fav_team")
    private fun showKey(pid: String) = booleanPreferencesKey("tv_p_${pid}_show_team_logo")
    private fun wmKey(pid: String) = booleanPreferencesKey("tv_p_${pid}_show_team_watermark")
    // Watermark opacity; defaults to 10.
    private fun opacityKey(pid: String) = intPreferencesKey("tv_p_${pid}_watermark_opacity")

    private val _team = MutableStateFlow<SavedTeam?>(null)
    private val _showLogo = MutableStateFlow(false)
    private val _showWatermark = MutableStateFlow(false)
    private val _watermarkOpacity = MutableStateFlow(10)

    /** The active favorite team, or null when none is set. */
    val teamState: StateFlow<SavedTeam?> = _team.asStateFlow()
    /** Whether to show the team logo. */
    val showLogoState: StateFlow<Boolean> = _showLogo.asStateFlow()
    /** Whether to show the team watermark. */
    val showWatermarkState: StateFlow<Boolean> = _showWatermark.asStateFlow()
    /** Opacity for the watermark. */
    val watermarkOpacityState: StateFlow<Int> = _watermarkOpacity.asStateFlow()

    /** Hydrate from the current profile's DataStore. */
    suspend fun load(context: Context) {
        val pid = currentProfileId
        val prefs = context.dataStore.data.first()
        _team.value = prefs[teamKey(pid)]?.let {
            // A stored value that fails to parse loads as no team, but the stored string stays in
            // place until setTeam or clearTeam overwrites or removes it.
            try { gson.fromJson(it, SavedTeam::class.java) } catch (e: Exception) { null }
        }
        _showLogo.value = prefs[showKey(pid)] ?: false
        _showWatermark.value = prefs[wmKey(pid)] ?: false
        _watermarkOpacity.value = prefs[opacityKey(pid)] ?: 10
    }

    /** Save the picked team. New teams auto-enable BOTH the watermark + logo. */
    suspend fun setTeam(context: Context, team: SavedTeam) {
        // The profile id is read once, before suspending, so the write goes under that profile's
        // keys even if the current profile changes meanwhile.
        val pid = currentProfileId
        // Flows update before the DataStore write, so observers see the change without waiting for
        // the edit.
        _team.value = team
        _showLogo.value = true
        _showWatermark.value = true
        context.dataStore.edit {
            it[teamKey(pid)] = gson.toJson(team)
            it[showKey(pid)] = true
            it[wmKey(pid)] = true
            // Only set default opacity the first time — preserve user override on team swap.
            if (it[opacityKey(pid)] == null) it[opacityKey(pid)] = 10
        }
    }

    suspend fun clearTeam(context: Context) {
        val pid = currentProfileId
        _team.value = null
        _showLogo.value = false
        _showWatermark.value = false
        _watermarkOpacity.value = 10
        context.dataStore.edit {
            it.remove(teamKey(pid))
            it.remove(showKey(pid))
            it.remove(wmKey(pid))
            // Removing the opacity key means the next setTeam writes the default of 10 again
            // instead of keeping an earlier override.
            it.remove(opacityKey(pid))
        }
    }

    suspend fun toggleShow(context: Context) {
        val pid = currentProfileId
        // The toggle flips the in-memory value, not the stored one, so load should run first;
        // otherwise the first toggle starts from false.
        val next = !_showLogo.value
        _showLogo.value = next
        context.dataStore.edit { it[showKey(pid)] = next }
    }

    suspend fun toggleWatermark(context: Context) {
        val pid = currentProfileId
        val next = !_showWatermark.value
        _showWatermark.value = next
        context.dataStore.edit { it[wmKey(pid)] = next }
    }

    suspend fun setWatermarkOpacity(context: Context, opacity: Int) {
        val pid = currentProfileId
        _watermarkOpacity.value = opacity
        // Stored as given, with no range check.
        context.dataStore.edit { it[opacityKey(pid)] = opacity }
    }
}
