/*
 * Builds the DataStore key names that keep favorites and watch positions apart per profile and per
 * playlist, and manages the stored profile list. ProfileStorage creates, updates and deletes
 * TvProfile entries through AppPreferences. It then edits the raw DataStore directly to wipe or
 * copy per-profile keys. The key helpers read the mutable currentPlaylistId at call time, so it
 * must be set before keys are built. deleteProfile copies a last profile's data back to "default"
 * before erasing its keys, and migrateDefaultProfileToFirst copies "default" data into a new
 * profile without overwriting anything the profile already has.
 */
package com.solderel.tv.data.storage

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Mutable process-wide profile id, starting at "default"; the functions below take the profile id
 * as an argument rather than reading this.
 */
var currentProfileId: String = "default"

/**
 * Mutable process-wide playlist id, read by each key helper on every call; while it is empty or
 * "default", keys carry no playlist segment, so changing it sends later reads and writes to
 * different keys.
 */
var currentPlaylistId: String = "default"

// ── Hilfsfunktionen für Favoriten / Watch-Keys ──────────────────────────────
// Bei aktiver Nicht-Default-Playlist enthält der Key zusätzlich die Playlist-ID.

fun profileFavKey(profileId: String): String {
    // Example: profile "p1" with playlist "x" gives "tv_p_p1_pl_x_favorites", and with playlist
    // "default" it gives "tv_p_p1_favorites"; unlike the movie and series helpers, the default
    // profile still gets the tv_p_ prefix here.
    val lid = currentPlaylistId
    return if (lid.isNotEmpty() && lid != "default") "tv_p_${profileId}_pl_${lid}_favorites"
           else "tv_p_${profileId}_favorites"
}
/**
 * Three cases: an active non-default playlist adds "_pl_{id}"; otherwise profile "default" uses
 * the bare "tv_movie_favs"; any other profile gets "tv_p_{profileId}_movie_favs".
 */
fun profileMovieFavKey(profileId: String): String {
    val lid = currentPlaylistId
    return if (lid.isNotEmpty() && lid != "default") "tv_p_${profileId}_pl_${lid}_movie_favs"
           else if (profileId == "default") "tv_movie_favs"
           else "tv_p_${profileId}_movie_favs"
}
/**
 * Same three-way choice as the movie helper, giving "tv_series_favs" for the default profile when
 * no playlist is active.
 */
fun profileSeriesFavKey(profileId: String): String {
    val lid = currentPlaylistId
    return if (lid.isNotEmpty() && lid != "default") "tv_p_${profileId}_pl_${lid}_series_favs"
           else if (profileId == "default") "tv_series_favs"
           else "tv_p_${profileId}_series_favs"
}
/**
 * One key per content item, e.g. profile "p1" and content "42" with no playlist give
 * "tv_p_p1_watch_42"; every result starts with "tv_p_{profileId}_", so deleteProfile's prefix wipe
 * reaches it.
 */
fun profileWatchKey(profileId: String, contentId: String): String {
    val lid = currentPlaylistId
    return if (lid.isNotEmpty() && lid != "default") "tv_p_${profileId}_pl_${lid}_watch_$contentId"
           else "tv_p_${profileId}_watch_$contentId"
}

/**
 * Gestion des profils. Isolation par préfixe "tv_p_{profileId}_" pour les clés per-profil.
 * Max 4 profils. Toutes les fonctions sont suspend.
 */
class ProfileStorage(private val ctx: Context) {

    // ── CRUD profils ──────────────────────────────────────────────────────────

    suspend fun createProfile(name: String, avatarId: String, language: String, isDark: Boolean = true): TvProfile {
        val prefs = AppPreferences(ctx)
        val existing = prefs.getProfiles()
        // At most four profiles: with four already stored, the call throws an Exception with
        // message "max_profiles" before anything is written.
        if (existing.size >= 4) throw Exception("max_profiles")
        // The id comes from the current time in milliseconds. A blank or whitespace-only name
        // becomes "Profil N", with N one past the current count, so two existing profiles give
        // "Profil 3". The PIN fields keep their defaults.
        val profile = TvProfile(
            id = "profile_${System.currentTimeMillis()}",
            name = name.trim().ifBlank { "Profil ${existing.size + 1}" },
            avatarId = avatarId,
            language = language,
            isDark = isDark,
            createdAt = System.currentTimeMillis()
        )
        // The new profile is appended, so the stored list stays in creation order.
        prefs.setProfiles(existing + profile)
        return profile
    }

    /**
     * Each null argument keeps the profile's old value, so callers pass only the fields they
     * change; the PIN fields are never touched here.
     */
    suspend fun updateProfile(
        id: String,
        name: String? = null,
        avatarId: String? = null,
        language: String? = null,
        isDark: Boolean? = null
    ) {
        val prefs = AppPreferences(ctx)
        val profiles = prefs.getProfiles().toMutableList()
        val idx = profiles.indexOfFirst { it.id == id }
        // An unknown id returns without writing anything.
        if (idx < 0) return
        val old = profiles[idx]
        profiles[idx] = old.copy(
            name     = name     ?: old.name,
            avatarId = avatarId ?: old.avatarId,
            language = language ?: old.language,
            isDark   = isDark   ?: old.isDark
        )
        prefs.setProfiles(profiles)
    }

    /**
     * The steps run in a fixed order: copy the data to "default", remove the profile from the
     * list, clear the active-profile key, then wipe every key starting with "tv_p_{id}_".
     */
    suspend fun deleteProfile(id: String) {
        val prefs = AppPreferences(ctx)
        val profiles = prefs.getProfiles()

        // Si c'est le DERNIER profil du client :
        // Migrer ses données vers "default" AVANT de l'effacer
        if (profiles.size == 1 && profiles.firstOrNull()?.id == id) {
            // This runs only when the deleted profile is the only one left. The copy must happen
            // before the wipe below, which would erase the "tv_p_{id}_" keys it reads from.
            migrateProfileBackToDefault(id)
        }

        // Supprimer de la liste des profils
        val newList = profiles.filter { it.id != id }
        prefs.setProfiles(newList)

        // Si c'etait le profil actif, deconnecter
        if (prefs.getActiveProfileId() == id) {
            // Removing the key leaves no stored active profile, rather than one that points at a
            // deleted id.
            ctx.dataStore.edit { it.remove(AppPreferences.KEY_ACTIVE_PROFILE) }
        }

        // Effacer les donnees per-profil
        val prefix = "tv_p_${id}_"
        // Matching keys are first gathered into a list by filter, then removed inside the same
        // edit. Keys named like "tv_favorites_{id}" or "tv_watch_{id}_…" do not start with this
        // prefix and are left in place.
        ctx.dataStore.edit { prefs ->
            prefs.asMap().keys.filter { it.name.startsWith(prefix) }.forEach { prefs.remove(it) }
        }
    }

    /**
     * Copie les donnees per-profil d'un profil donné vers leurs équivalents "default".
     * Appelé quand un profil est supprimé et que c'était le dernier profil.
     */
    private suspend fun migrateProfileBackToDefault(profileId: String) {
        // All copies happen in one DataStore edit. Unlike migrateDefaultProfileToFirst, these
        // helpers overwrite an existing "default" value, and a missing source key is simply
        // skipped.
        ctx.dataStore.edit { prefs ->
            fun copyString(from: String, to: String) {
                val k = stringPreferencesKey(from)
                val v = prefs[k] ?: return
                prefs[stringPreferencesKey(to)] = v
            }
            fun copyInt(from: String, to: String) {
                val k = intPreferencesKey(from)
                val v = prefs[k] ?: return
                prefs[intPreferencesKey(to)] = v
            }
            fun copyBoolean(from: String, to: String) {
                val k = booleanPreferencesKey(from)
                val v = prefs[k] ?: return
                prefs[booleanPreferencesKey(to)] = v
            }

            // Favoris
            copyString("tv_favorites_$profileId",   "tv_favorites_default")
            copyString("tv_movie_fav_$profileId",   "tv_movie_fav_default")
            copyString("tv_series_fav_$profileId",  "tv_series_fav_default")

            // Historique (watch positions)
            copyString("tv_watch_ids_$profileId", "tv_watch_ids_default")
            // Copier toutes les entrées watch_ pour ce profil
            val watchPrefix = "tv_watch_${profileId}_"
            // Each "tv_watch_{id}_{suffix}" string entry is copied under
            // "tv_watch_default_{suffix}", e.g. "tv_watch_p1_42" becomes "tv_watch_default_42";
            // non-string values are skipped.
            prefs.asMap().entries.filter { it.key.name.startsWith(watchPrefix) }.forEach { entry ->
                val suffix = entry.key.name.removePrefix(watchPrefix)
                val v = entry.value as? String ?: return@forEach
                prefs[stringPreferencesKey("tv_watch_default_$suffix")] = v
            }

            // Préférences profil (logo équipe, opacité, favorite team)
            copyString("tv_p_${profileId}_fav_team",             "tv_p_default_fav_team")
            copyBoolean("tv_p_${profileId}_show_team_logo",      "tv_p_default_show_team_logo")
            copyBoolean("tv_p_${profileId}_show_team_watermark", "tv_p_default_show_team_watermark")
            copyInt("tv_p_${profileId}_watermark_opacity",       "tv_p_default_watermark_opacity")

            // Ordres des catégories
            copyString("tv_movie_cat_order_$profileId",  "tv_movie_cat_order_default")
            copyString("tv_livetv_cat_order_$profileId", "tv_livetv_cat_order_default")
            copyString("tv_series_cat_order_$profileId", "tv_series_cat_order_default")

            // Tris et ordres par catégorie
            val sortPrefixes = listOf(
                "tv_movie_cat_sort_${profileId}_",
                "tv_livetv_cat_sort_${profileId}_",
                "tv_series_cat_sort_${profileId}_",
                "tv_movie_cat_order_${profileId}_",
                "tv_livetv_cat_order_${profileId}_",
                "tv_series_cat_order_${profileId}_"
            )
            // Each key is checked against the six prefixes in list order, and the first match
            // wins; keys that match none, and non-string values, are skipped.
            prefs.asMap().entries.forEach { entry ->
                val keyName = entry.key.name
                val matchedPrefix = sortPrefixes.firstOrNull { keyName.startsWith(it) } ?: return@forEach
                val suffix = keyName.removePrefix(matchedPrefix)
                val v = entry.value as? String ?: return@forEach
                // Propager vers la version "default" du même préfixe
                val defaultPrefix = matchedPrefix
                    .replace("_${profileId}_", "_default_")
                // Only the profile segment of the prefix is swapped, e.g. "tv_movie_cat_sort_p1_7"
                // is copied to "tv_movie_cat_sort_default_7".
                prefs[stringPreferencesKey("$defaultPrefix$suffix")] = v
            }
        }
    }

    /**
     * Copie les données de "default" vers le nouveau profil,
     * sans écraser les valeurs déjà présentes pour ce profil.
     */
    suspend fun migrateDefaultProfileToFirst(newProfileId: String) {
        // Runs as one DataStore edit, and every copy writes only when the destination key is
        // absent. Values the new profile already has therefore win, and running it again changes
        // nothing that was already copied.
        ctx.dataStore.edit { prefs ->

            fun ks(name: String) = stringPreferencesKey(name)
            fun ki(name: String) = intPreferencesKey(name)
            fun kb(name: String) = booleanPreferencesKey(name)
            // Copie une clé exacte de [from] vers [to] uniquement si [to] n'existe pas encore
            fun copyExact(fromKey: String, toKey: String) {
                val v = prefs[ks(fromKey)] ?: return
                if (prefs[ks(toKey)] == null) prefs[ks(toKey)] = v
            }
            fun copyExactInt(fromKey: String, toKey: String) {
                val v = prefs[ki(fromKey)] ?: return
                if (prefs[ki(toKey)] == null) prefs[ki(toKey)] = v
            }
            fun copyExactBool(fromKey: String, toKey: String) {
                val v = prefs[kb(fromKey)] ?: return
                if (prefs[kb(toKey)] == null) prefs[kb(toKey)] = v
            }

            // ── Données globales → profil ──
            copyExact("tv_favorites_default",   "tv_favorites_$newProfileId")
            copyExact("tv_movie_fav_default",   "tv_movie_fav_$newProfileId")
            copyExact("tv_series_fav_default",  "tv_series_fav_$newProfileId")
            copyExactInt("tv_active_playlist_idx_default", "tv_active_playlist_idx_$newProfileId")
            copyExact("tv_active_playlists_default", "tv_active_playlists_$newProfileId")
            copyExact("tv_movie_cat_order_default",  "tv_movie_cat_order_$newProfileId")
            copyExact("tv_livetv_cat_order_default", "tv_livetv_cat_order_$newProfileId")
            copyExact("tv_series_cat_order_default", "tv_series_cat_order_$newProfileId")

            // ── Préférences "default" (générales) → profil ──
            copyExact("tv_p_default_fav_team",             "tv_p_${newProfileId}_fav_team")
            copyExactBool("tv_p_default_show_team_logo",   "tv_p_${newProfileId}_show_team_logo")
            copyExactBool("tv_p_default_show_team_watermark", "tv_p_${newProfileId}_show_team_watermark")
            copyExactInt("tv_p_default_watermark_opacity", "tv_p_${newProfileId}_watermark_opacity")

            // ── Positions de lecture → profil ──
            prefs.asMap().entries
                .filter { it.key.name.startsWith("tv_watch_default_") }
                .forEach { entry ->
                    val suffix = entry.key.name.removePrefix("tv_watch_default_")
                    // E.g. "tv_watch_default_42" goes to "tv_watch_{newProfileId}_42"; a
                    // non-string value or an existing destination is skipped.
                    val dest   = ks("tv_watch_${newProfileId}_$suffix")
                    if (prefs[dest] == null) prefs[dest] = entry.value as? String ?: return@forEach
                }
            copyExact("tv_watch_ids_default", "tv_watch_ids_$newProfileId")

            // ── Tris de catégories → profil ──
            // tv_*_cat_sort_default_{id} → tv_*_cat_sort_{profileId}_{id}
            listOf("tv_movie_cat_sort_default_", "tv_livetv_cat_sort_default_", "tv_series_cat_sort_default_").forEach { from ->
                prefs.asMap().entries
                    .filter { it.key.name.startsWith(from) }
                    .forEach { entry ->
                        val catId = entry.key.name.removePrefix(from)
                        // Only the "_default_" segment of the prefix changes, e.g.
                        // "tv_livetv_cat_sort_default_9" becomes
                        // "tv_livetv_cat_sort_{newProfileId}_9".
                        val toKey = ks(from.replace("_default_", "_${newProfileId}_") + catId)
                        if (prefs[toKey] == null) prefs[toKey] = entry.value as? String ?: return@forEach
                    }
            }

            // Ordres de catégories
            listOf("tv_movie_cat_order_default_", "tv_livetv_cat_order_default_", "tv_series_cat_order_default_").forEach { from ->
                prefs.asMap().entries
                    .filter { it.key.name.startsWith(from) }
                    .forEach { entry ->
                        val suffix = entry.key.name.removePrefix(from)
                        // These prefixes end with an underscore, so the exact
                        // "…_cat_order_default" keys copied above are not matched again here.
                        val toKey  = ks(from.replace("_default_", "_${newProfileId}_") + suffix)
                        if (prefs[toKey] == null) prefs[toKey] = entry.value as? String ?: return@forEach
                    }
            }

            // ── Clés "tv_p_default_pc_" (texte, booléen, long) → profil ──
            prefs.asMap().entries
                .filter { it.key.name.startsWith("tv_p_default_pc_") }
                .forEach { entry ->
                    val suffix = entry.key.name.removePrefix("tv_p_default_pc_")
                    // This is the first of three passes over "tv_p_default_pc_" keys, and the cast
                    // makes it copy only String values. The next two passes take Boolean and Long
                    // values, so values of other types, such as Int, are not copied.
                    val toKey  = stringPreferencesKey("tv_p_${newProfileId}_pc_$suffix")
                    if (prefs[toKey] == null) prefs[toKey] = entry.value as? String ?: return@forEach
                }
            prefs.asMap().entries
                .filter { it.key.name.startsWith("tv_p_default_pc_") && it.value is Boolean }
                .forEach { entry ->
                    val suffix = entry.key.name.removePrefix("tv_p_default_pc_")
                    val toKey  = booleanPreferencesKey("tv_p_${newProfileId}_pc_$suffix")
                    if (prefs[toKey] == null) prefs[toKey] = entry.value as? Boolean ?: return@forEach
                }
            prefs.asMap().entries
                .filter { it.key.name.startsWith("tv_p_default_pc_") && it.value is Long }
                .forEach { entry ->
                    val suffix = entry.key.name.removePrefix("tv_p_default_pc_")
                    val toKey  = longPreferencesKey("tv_p_${newProfileId}_pc_$suffix")
                    if (prefs[toKey] == null) prefs[toKey] = entry.value as? Long ?: return@forEach
                }

            // ── Catégories masquées (Live, Film, Série) ──
            listOf(
                "tv_hidden_cats_live_default_",
                "tv_hidden_cats_movie_default_",
                "tv_hidden_cats_series_default_"
            ).forEach { from ->
                prefs.asMap().entries
                    .filter { it.key.name.startsWith(from) }
                    .forEach { entry ->
                        val suffix = entry.key.name.removePrefix(from)
                        // E.g. "tv_hidden_cats_movie_default_abc" becomes
                        // "tv_hidden_cats_movie_{newProfileId}_abc" when that key is still absent.
                        val toKey  = stringPreferencesKey(from.replace("_default_", "_${newProfileId}_") + suffix)
                        if (prefs[toKey] == null) prefs[toKey] = entry.value as? String ?: return@forEach
                    }
            }
        }
    }
}
