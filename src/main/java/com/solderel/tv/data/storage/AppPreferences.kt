/*
 * Keeps all app settings in the shared preferences DataStore. Getters read one snapshot through
 * first(), and setters run their changes inside one dataStore.edit call. Keys for each profile get
 * their profile id from the same Preferences object they are read from or written to, so one read
 * or one edit never mixes two profiles. Lists, sets and playlists are stored as Gson JSON strings,
 * and category orders are read as "|"-separated strings. The flows give the UI a live view, and
 * the companion signal tells listeners when the set of merged playlists changes.
 */
package com.solderel.tv.data.storage

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.solderel.tv.data.model.PlaylistData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Alle Einstellungen in einem DataStore ([dataStore]). Per-Profil-Schlüssel tragen die aktive
 * Profil-ID ("tv_favorites_{pid}", "tv_hidden_cats_live_{pid}_{key}", …), wie ProfileStorage sie
 * migriert; ohne aktives Profil gilt "default".
 */
class AppPreferences(private val context: Context) {

    /**
     * This one Gson instance decodes and encodes every JSON-valued entry here; being internal,
     * other code in the module can use it too.
     */
    internal val gson = Gson()

    /**
     * Each collection of this flow reads the stored state as it is at that moment, so every getter
     * and flow sees the latest committed edit.
     */
    private val data: Flow<Preferences> = context.dataStore.data
    /**
     * first() takes the current value and stops collecting, so a getter sees one consistent view
     * that a later write can already have replaced.
     */
    private suspend fun snapshot(): Preferences = data.first()
    /**
     * The block runs inside one DataStore edit transaction, so all its writes are committed
     * together. Reads of the MutablePreferences inside the block already see the writes made
     * earlier in the same block.
     */
    private suspend fun update(block: suspend (MutablePreferences) -> Unit) {
        context.dataStore.edit { block(it) }
    }

    // The active profile is read from the same snapshot the key is used in.
    private fun Preferences.pid(): String = this[KEY_ACTIVE_PROFILE]?.takeIf { it.isNotBlank() } ?: "default"
    /**
     * Builds prefix_pid plus suffix, e.g. pk("tv_hidden_cats_live", "_abc") gives
     * "tv_hidden_cats_live_p1_abc" for profile "p1", or "tv_hidden_cats_live_default_abc" with no
     * profile (or a blank one).
     */
    private fun Preferences.pk(prefix: String, suffix: String = ""): Preferences.Key<String> =
        stringPreferencesKey("${prefix}_${pid()}$suffix")
    /**
     * The active playlist index is stored for each profile, so two profiles can point at different
     * playlists of the same list.
     */
    private fun Preferences.activeIdxKey(): Preferences.Key<Int> = intPreferencesKey("tv_active_playlist_idx_${pid()}")

    // ── Flows ─────────────────────────────────────────────────────────────────
    val darkModeFlow: Flow<Boolean> = data.catch { darkModeCatch(it) }.darkModeFlow()
    /**
     * Each flow here puts its own catch handler on [data] before any mapping, so a read error from
     * the store reaches that handler and never reaches the mapped value.
     */
    val languageFlow: Flow<String?> = data.catch { languageCatch(it) }.languageFlow()
    /**
     * Here the recovery is an object passed to catch and not a lambda; its behaviour lives in that
     * class.
     */
    val themeAskedFlow: Flow<Boolean> = data.catch(ThemeAskedFlowRecovery()).themeAskedFlow()
    /**
     * This one wraps the caught flow in a class, while darkModeFlow and languageFlow map it with
     * extension functions.
     */
    val profilesModeFlow: Flow<String?> = ProfilesModeFlow(data.catch { emitEmptyOnProfilesModeIOError(it) })
    /**
     * The minutes it carries are the same value that setEpgShiftMinutes clamps.
     */
    val epgShiftFlow: Flow<Int> = EpgShiftFlow(data.catch { epgShiftCatch(it) })
    /** Emits only when the stored playlist itself changes, not on every other preference write. */
    val playlistFlow: Flow<PlaylistData?> = data.catch { emitEmptyOnIOError(it) }.playlistFlow()
        .map { it?.let { json -> gson.fromJson(json, PlaylistData::class.java) } }
        .distinctUntilChanged()

    // ── Gerät / Abo ───────────────────────────────────────────────────────────
    suspend fun getDeviceMac(): String? = snapshot()[KEY_DEVICE_MAC]
    /**
     * The MAC is stored only once per device; clearAll removes it along with everything else.
     */
    suspend fun setDeviceMac(mac: String) = update { it.setDeviceMac(mac) }
    /**
     * Absent means false, so a fresh install and a wiped store look the same until
     * markAppInstalled runs.
     */
    suspend fun isAppInstalled(): Boolean = snapshot()[KEY_APP_INSTALLED] ?: false
    suspend fun markAppInstalled() = update { markAppInstalledEdit(it) }
    /**
     * The value is 7 until something is stored, so a device that has never checked in counts 7
     * days left.
     */
    suspend fun getDaysRemaining(): Int = snapshot()[KEY_DAYS_REMAINING] ?: 7
    suspend fun setDaysRemaining(days: Int) = update { it.setDaysRemaining(days) }
    /**
     * Absent means unpaid.
     */
    suspend fun isPaid(): Boolean = snapshot()[KEY_IS_PAID] ?: false
    /**
     * Same value as isPaid; both names are kept for callers.
     */
    suspend fun getIsPaid(): Boolean = isPaid()
    /**
     * The edit block is built by setIsPaidEdit and handed straight to update.
     */
    suspend fun setIsPaid(paid: Boolean) = update(setIsPaidEdit(paid))
    suspend fun setIsPaired(paired: Boolean) = update(setIsPairedEdit(paired))
    /**
     * The status string is stored as given; nothing here checks its values.
     */
    suspend fun setSubscriptionStatus(status: String) = update { setSubscriptionStatusEdit(it, status) }
    suspend fun setTrialExpires(expires: String) = update { setTrialExpiresEdit(it, expires) }

    /** Wipes everything except the installed flag, so the next start does not reset the device again. */
    suspend fun clearAll() = update {
        // The flag must be read before clearAllEdit wipes it. Writing it back in the same edit
        // means the committed state never lacks it.
        val installed = it[KEY_APP_INSTALLED] == true
        clearAllEdit(it)
        if (installed) markAppInstalledEdit(it)
    }

    // ── Sprache / Theme ───────────────────────────────────────────────────────
    suspend fun getLanguage(): String? = snapshot()[KEY_LANGUAGE]
    /**
     * saveLanguage and setLanguageWithProfile below write through edit blocks as well; only the
     * profile variant uses a different block.
     */
    suspend fun setLanguage(lang: String) = update(setLanguageEdit(lang))
    suspend fun saveLanguage(lang: String) = setLanguage(lang)
    suspend fun setLanguageWithProfile(lang: String) = update(setLanguageWithProfileEdit(lang))
    /**
     * Dark mode is the default when nothing is stored.
     */
    suspend fun isDarkMode(): Boolean = snapshot()[KEY_DARK_MODE] ?: true
    suspend fun setDarkMode(dark: Boolean) = update { it.setDarkMode(dark) }
    /**
     * setDarkTheme is only another name for setDarkMode.
     */
    suspend fun setDarkTheme(dark: Boolean) = setDarkMode(dark)
    suspend fun setDarkModeWithProfile(dark: Boolean) = update { it.setDarkModeWithProfile(dark) }
    suspend fun setThemeAsked(asked: Boolean) = update { setThemeAskedEdit(it, asked) }
    /**
     * "Done" and "asked" share one stored flag.
     */
    suspend fun setThemeDone(done: Boolean) = setThemeAsked(done)

    // ── Profile ───────────────────────────────────────────────────────────────
    suspend fun getProfiles(): List<TvProfile> =
        snapshot()[KEY_PROFILES]?.let { gson.fromJson<List<TvProfile>>(it, ProfilesType().type) } ?: emptyList()
    /**
     * Replaces the whole list; adding one profile means reading with getProfiles first.
     */
    suspend fun setProfiles(profiles: List<TvProfile>) = update { it[KEY_PROFILES] = gson.toJson(profiles) }
    /**
     * Returns the raw value, so this can be null or blank where pid() would give "default".
     */
    suspend fun getActiveProfileId(): String? = snapshot()[KEY_ACTIVE_PROFILE]

    /** Profilwechsel: ParentalControl, TeamLogoStore und die Per-Profil-Schlüssel folgen der neuen ID. */
    suspend fun setActiveProfileId(id: String) {
        // The order matters: the edit is committed before the event goes out. A listener that
        // reads preferences on the event then resolves per-profile keys with the new id.
        update { it.setActiveProfileId(id) }
        currentProfileId = id
        ProfileEvents.emit(id)
    }

    /** "enabled" oder "skipped"; null = noch nicht gefragt. */
    suspend fun setProfilesMode(mode: String) = update(setProfilesModeEdit(mode))
    /**
     * true stores "enabled" and false stores "skipped".
     */
    suspend fun setProfilesMode(enabled: Boolean) = setProfilesMode(if (enabled) "enabled" else "skipped")
    suspend fun setProfileEnabled(enabled: Boolean) = setProfilesMode(enabled)
    /** Marks the question as answered; a mode already chosen (e.g. "enabled") is kept. */
    suspend fun setHasAskedProfile(asked: Boolean) = update {
        // asked = false does nothing, and any mode already stored stays as it is; only an
        // unanswered question becomes "skipped".
        if (asked && it[KEY_PROFILES_MODE] == null) setProfilesModeEdit("skipped")(it)
    }

    // ── Playlists ─────────────────────────────────────────────────────────────
    suspend fun getPlaylist(): PlaylistData? =
        snapshot()[KEY_PLAYLIST]?.let { gson.fromJson(it, PlaylistData::class.java) }
    /**
     * Another name for getPlaylist.
     */
    suspend fun loadPlaylistData(): PlaylistData? = getPlaylist()
    /** A playlist set again is no longer the deleted one. */
    suspend fun setPlaylist(playlist: PlaylistData) = update {
        // The playlist is stored in one key for the whole device, not for each profile.
        it[KEY_PLAYLIST] = gson.toJson(playlist)
        clearDeletedFingerprintEdit(it)
    }
    /**
     * Another name for setPlaylist.
     */
    suspend fun savePlaylist(playlist: PlaylistData) = setPlaylist(playlist)
    suspend fun clearPlaylist() = update { clearPlaylistEdit(it) }

    /**
     * A missing key gives an empty list, not null.
     */
    suspend fun getAllPlaylists(): List<PlaylistData> =
        snapshot()[KEY_ALL_PLAYLISTS]?.let { gson.fromJson<List<PlaylistData>>(it, AllPlaylistsType().type) } ?: emptyList()
    /**
     * The active index is left as it is, so it can point past the end of a shorter list.
     */
    suspend fun setAllPlaylists(playlists: List<PlaylistData>) = update { it[KEY_ALL_PLAYLISTS] = gson.toJson(playlists) }
    /**
     * Both writes share one edit, so observers never see the new list with the old index.
     */
    suspend fun savePlaylists(playlists: List<PlaylistData>, activeIdx: Int) = update {
        it[KEY_ALL_PLAYLISTS] = gson.toJson(playlists)
        it.writeActivePlaylistIndex(it.activeIdxKey(), activeIdx)
    }
    /**
     * The index is 0 when nothing is stored, even if the list is empty; callers must check it
     * against the list size.
     */
    suspend fun getActivePlaylistIndex(): Int = snapshot().let { it[it.activeIdxKey()] ?: 0 }
    suspend fun setActivePlaylistIndex(idx: Int) = update { it.writeActivePlaylistIndex(it.activeIdxKey(), idx) }

    /** Index 0 is the primary playlist; the rest are merged into it. */
    suspend fun getActivePlaylists(): List<Int> = snapshot().let { p ->
        p[p.pk("tv_active_playlists")]?.let { gson.fromJson<List<Int>>(it, ActivePlaylistsType().type) } ?: emptyList()
    }
    /**
     * tryEmit never suspends. With no subscriber the signal is simply lost; with one signal still
     * waiting in the single buffer slot, a new one is dropped.
     */
    suspend fun setActivePlaylists(indices: List<Int>) {
        update { it.setActivePlaylists(it.pk("tv_active_playlists"), this, indices) }
        // The signal is sent after the edit is committed, so collectors read the new indices.
        mergeSignal.tryEmit(Unit)
    }

    /** Stores the backend id on the active playlist of the list. */
    suspend fun updateActivePlaylistDbId(dbId: String) = update {
        // Without a stored list the edit returns and nothing changes.
        val all = it[KEY_ALL_PLAYLISTS]?.let { j -> gson.fromJson<List<PlaylistData>>(j, AllPlaylistsType().type) }
            ?: return@update
        // The active index read here comes from the same transaction as the list, for the current
        // profile.
        val idx = it[it.activeIdxKey()] ?: 0
        // An index outside the list, e.g. 5 in a list of 3, leaves everything unchanged. Only
        // dbPlaylistId of that entry is replaced.
        if (idx in all.indices) it[KEY_ALL_PLAYLISTS] = gson.toJson(all.toMutableList().apply { set(idx, get(idx).copy(dbPlaylistId = dbId)) })
    }

    /** "xt|server|user" or "m3u|url" of the last deleted playlist. */
    suspend fun getDeletedFingerprint(): String? = snapshot()[KEY_DELETED_FP]
    /**
     * Overwrites the previous fingerprint; setPlaylist clears it again.
     */
    suspend fun setDeletedFingerprint(fp: String) = update { it.setDeletedFingerprint(fp) }

    // ── Zähler-Cache ({"channels":n,"movies":n,"series":n,"expiry":null}) ─────
    suspend fun saveAccountInfo(key: String, json: String) = update(setHomeCountsEdit(countsKey(key), json))
    /**
     * The counts key ignores the profile, so every profile shares the cached counts of one
     * playlist key.
     */
    suspend fun getAccountInfo(key: String): String? = snapshot()[countsKey(key)]
    /**
     * loadCountCache and getHomeCounts are other names for getAccountInfo.
     */
    suspend fun loadCountCache(key: String): String? = getAccountInfo(key)
    suspend fun getHomeCounts(key: String): String? = getAccountInfo(key)
    /**
     * For key "abc" this gives "tv_home_counts_abc".
     */
    private fun countsKey(key: String) = stringPreferencesKey("tv_home_counts_$key")

    // ── Favoriten ─────────────────────────────────────────────────────────────
    suspend fun getFavorites(): Set<String> = snapshot().let { p ->
        p[p.pk("tv_favorites")]?.let { gson.fromJson<List<String>>(it, FavoritesType().type) }?.toSet() ?: emptySet()
    }
    /**
     * Favourites are stored separately for each profile.
     */
    suspend fun setFavorites(ids: Set<String>) = update { it.setFavorites(it.pk("tv_favorites"), this, ids) }

    /**
     * Stored as a JSON list and returned as a set, so duplicate ids collapse.
     */
    suspend fun getMovieFavorites(): Set<String> = snapshot().let { p ->
        p[p.pk("tv_movie_fav")]?.let { gson.fromJson<List<String>>(it, MovieFavoritesType().type) }?.toSet() ?: emptySet()
    }
    suspend fun getMovieFavoriteIds(): Set<String> = getMovieFavorites()
    suspend fun setMovieFavorites(ids: Set<String>) = update { setMovieFavoritesEdit(it.pk("tv_movie_fav"), this, ids)(it) }
    /**
     * The read and the write are two separate store accesses, not one edit.
     */
    suspend fun addMovieFavorite(id: String) = setMovieFavorites(getMovieFavorites() + id)
    suspend fun removeMovieFavorite(id: String) = setMovieFavorites(getMovieFavorites() - id)
    /**
     * Removes the id if it is present, otherwise adds it.
     */
    suspend fun toggleMovieFavorite(id: String) =
        if (id in getMovieFavorites()) removeMovieFavorite(id) else addMovieFavorite(id)

    /**
     * Series favourites live under their own key, apart from channels and movies.
     */
    suspend fun getSeriesFavorites(): Set<String> = snapshot().let { p ->
        p[p.pk("tv_series_fav")]?.let { gson.fromJson<List<String>>(it, SeriesFavoritesType().type) }?.toSet() ?: emptySet()
    }
    /**
     * This setter builds the edit block with setSeriesFavoritesEdit, like setMovieFavorites.
     */
    suspend fun setSeriesFavorites(ids: Set<String>) = update { setSeriesFavoritesEdit(it.pk("tv_series_fav"), this, ids)(it) }

    // ── Ausgeblendete Kategorien (pro Playlist-Schlüssel) ────────────────────
    suspend fun getHiddenLiveTvCategories(key: String): Set<String> = snapshot().let { p ->
        p[p.pk("tv_hidden_cats_live", "_$key")]?.let { gson.fromJson<Set<String>>(it, HiddenLiveTvCategoriesType().type) } ?: emptySet()
    }
    /**
     * Hidden categories are kept for each profile and each playlist key.
     */
    suspend fun setHiddenLiveTvCategories(hidden: Set<String>, key: String) =
        update { it.setHiddenLiveTvCategories(it.pk("tv_hidden_cats_live", "_$key"), this, hidden) }
    /**
     * Clearing goes through the setter with an empty set; the key itself is not removed.
     */
    suspend fun clearHiddenCategories(key: String) = setHiddenLiveTvCategories(emptySet(), key)
    /**
     * Reads and writes in two separate steps, through toggled.
     */
    suspend fun toggleHiddenCategory(name: String, key: String) =
        setHiddenLiveTvCategories(getHiddenLiveTvCategories(key).toggled(name), key)

    /**
     * A missing entry gives an empty set.
     */
    suspend fun getHiddenMovieCategories(key: String): Set<String> = snapshot().let { p ->
        p[p.pk("tv_hidden_cats_movie", "_$key")]?.let { gson.fromJson<Set<String>>(it, HiddenMovieCategoriesType().type) } ?: emptySet()
    }
    /** The key-less form reads the "default" playlist key, the one screens use without a playlist. */
    suspend fun getMovieHiddenCats(): Collection<String> = getHiddenMovieCategories("default")
    /**
     * Same key layout as live TV, with the "tv_hidden_cats_movie" prefix.
     */
    suspend fun setHiddenMovieCategories(hidden: Set<String>, key: String) =
        update { it.setHiddenMovieCategories(it.pk("tv_hidden_cats_movie", "_$key"), this, hidden) }
    suspend fun clearHiddenMovieCategories(key: String) = setHiddenMovieCategories(emptySet(), key)
    /**
     * Adds the name if it is missing, otherwise removes it.
     */
    suspend fun toggleHiddenMovieCategory(name: String, key: String) =
        setHiddenMovieCategories(getHiddenMovieCategories(key).toggled(name), key)

    /**
     * A missing entry gives an empty set.
     */
    suspend fun getHiddenSeriesCategories(key: String): Set<String> = snapshot().let { p ->
        p[p.pk("tv_hidden_cats_series", "_$key")]?.let { gson.fromJson<Set<String>>(it, HiddenSeriesCategoriesType().type) } ?: emptySet()
    }
    suspend fun setHiddenSeriesCategories(hidden: Set<String>, key: String) =
        update { setHiddenSeriesCategoriesEdit(it.pk("tv_hidden_cats_series", "_$key"), this, hidden)(it) }
    /**
     * Writes an empty set under the series key.
     */
    suspend fun clearHiddenSeriesCategories(key: String) = setHiddenSeriesCategories(emptySet(), key)
    suspend fun toggleHiddenSeriesCategory(name: String, key: String) =
        setHiddenSeriesCategories(getHiddenSeriesCategories(key).toggled(name), key)

    /**
     * {"A","B"} toggled with "A" gives {"B"}; toggled with "C" gives {"A","B","C"}.
     */
    private fun Set<String>.toggled(name: String) = if (name in this) this - name else this + name

    // ── Kategorie-Sortierung und -Reihenfolge (pro Playlist-Schlüssel) ───────
    private suspend fun readOrder(prefix: String, key: String): List<String>? = snapshot().let { p ->
        p[p.pk(prefix, "_$key")]?.let { if (it.isEmpty()) emptyList() else it.split("|") }
    }

    /**
     * Null means no sort has been chosen for this playlist key.
     */
    suspend fun getLiveTvCatSortFor(key: String): String? = snapshot().let { it[it.pk("tv_livetv_cat_sort", "_$key")] }
    suspend fun saveLiveTvCatSortFor(sort: String, key: String) =
        update { it.writeLiveTvCatSort(it.pk("tv_livetv_cat_sort", "_$key"), sort) }
    /**
     * Null when never saved. A stored "" gives an empty list, not [""], and "Sports|News" gives
     * ["Sports", "News"].
     */
    suspend fun getLiveTvCatOrder(key: String): List<String>? = readOrder("tv_livetv_cat_order", key)
    suspend fun saveLiveTvCatOrder(order: List<String>, key: String) =
        update { it.writeLiveTvCatOrder(it.pk("tv_livetv_cat_order", "_$key"), order) }
    /**
     * Sort and order are written in one edit, so they change together.
     */
    suspend fun setLiveTvCategorySettings(sort: String, order: List<String>, key: String) = update {
        it.writeLiveTvCatSort(it.pk("tv_livetv_cat_sort", "_$key"), sort)
        it.writeLiveTvCatOrder(it.pk("tv_livetv_cat_order", "_$key"), order)
    }

    /**
     * Reads the movie sort for one playlist key and profile, apart from the global
     * getMovieCatSort.
     */
    suspend fun getMovieCatSortFor(key: String): String? = snapshot().let { it[it.pk("tv_movie_cat_sort", "_$key")] }
    suspend fun saveMovieCatSortFor(sort: String, key: String) =
        update { it.writeMovieCatSort(it.pk("tv_movie_cat_sort", "_$key"), sort) }
    suspend fun getMovieCatOrder(key: String): List<String>? = readOrder("tv_movie_cat_order", key)
    suspend fun saveMovieCatOrder(order: List<String>, key: String) =
        update { it.writeMovieCatOrder(it.pk("tv_movie_cat_order", "_$key"), order) }
    /**
     * Same as saveMovieCatOrder with the arguments in the other order.
     */
    suspend fun saveMovieCategoryOrder(key: String, names: List<String>) = saveMovieCatOrder(names, key)
    /**
     * Removing the key makes getMovieCatOrder return null again.
     */
    suspend fun removeMovieCategoryOrder(key: String) = update { it.remove(it.pk("tv_movie_cat_order", "_$key")) }
    /** Global (not per playlist) movie category sort. */
    suspend fun getMovieCatSort(): String? = snapshot()[KEY_MOVIE_CAT_SORT]
    /**
     * Uses the fixed key "tv_movie_cat_sort", with no profile id or playlist key in it.
     */
    suspend fun saveMovieCatSort(sort: String) = update(setMovieCategorySortEdit(sort))

    /**
     * Null when no series sort has been saved for this key.
     */
    suspend fun getSeriesCatSortFor(key: String): String? = snapshot().let { it[it.pk("tv_series_cat_sort", "_$key")] }
    suspend fun saveSeriesCatSortFor(sort: String, key: String) =
        update { it.writeSeriesCatSort(it.pk("tv_series_cat_sort", "_$key"), sort) }
    /**
     * Read the same way as the live TV order.
     */
    suspend fun getSeriesCatOrder(key: String): List<String>? = readOrder("tv_series_cat_order", key)
    suspend fun saveSeriesCatOrder(order: List<String>, key: String) =
        update { it.writeSeriesCatOrder(it.pk("tv_series_cat_order", "_$key"), order) }

    // ── Wiedergabe-Fortschritt ("tv_watch_{pid}_{id}", Liste in "tv_watch_ids_{pid}") ──
    private fun watchIds(p: Preferences): List<String> =
        p[p.pk("tv_watch_ids")]?.let { gson.fromJson<List<String>>(it, WatchIdListType().type) } ?: emptyList()
    /**
     * The id list is read from the same transaction and run through a set, so ["a","b"] plus "a"
     * stays {"a","b"}.
     */
    private fun registerWatchId(p: MutablePreferences, id: String) =
        writeWatchIds(p, p.pk("tv_watch_ids"), (watchIds(p) + id).toSet())

    /**
     * Null when no progress is stored for this id under the active profile.
     */
    suspend fun getWatchProgress(id: String): WatchProgress? = snapshot().let { p ->
        p[p.pk("tv_watch", "_$id")]?.let { gson.fromJson(it, WatchProgress::class.java) }
    }
    /**
     * The progress entry and its id in the list are written in one edit, so the list never lacks a
     * stored entry.
     */
    suspend fun setWatchProgress(id: String, progress: WatchProgress) = update {
        setWatchProgressEdit(it, it.pk("tv_watch", "_$id"), progress)
        registerWatchId(it, id)
    }
    /**
     * Keyed by the episode id; the series id travels in the progress value.
     */
    suspend fun setSeriesWatchProgress(episodeId: String, seriesId: String, progress: WatchProgress) = update {
        setSeriesWatchProgressEdit(it, it.pk("tv_watch", "_$episodeId"), progress, seriesId)
        registerWatchId(it, episodeId)
    }
    /** type and title have no place in [WatchProgress]; the position is stored like [setWatchProgress]. */
    suspend fun savePlaybackProgress(streamId: String, posSec: Long, durSec: Long, type: String, title: String) =
        setWatchProgress(streamId, WatchProgress(posSec, durSec, System.currentTimeMillis()))
    /**
     * The series id is passed to the edit and also stored as the fourth field of WatchProgress.
     */
    suspend fun saveSeriesPosition(episodeId: String, seriesId: String, posSec: Long, durSec: Long) =
        setSeriesWatchProgress(episodeId, seriesId, WatchProgress(posSec, durSec, System.currentTimeMillis(), seriesId))
    /**
     * Reads the same key as watchIds, with its own TypeToken class.
     */
    suspend fun getAllWatchProgressIds(): List<String> = snapshot().let { p ->
        p[p.pk("tv_watch_ids")]?.let { gson.fromJson<List<String>>(it, AllWatchProgressIdsType().type) } ?: emptyList()
    }
    /**
     * Removes the entry and its id from the list in one edit.
     */
    suspend fun clearWatchProgress(id: String) = update {
        clearWatchProgressEdit(it, it.pk("tv_watch", "_$id"))
        clearWatchProgressIdsEdit(it, this, it.pk("tv_watch_ids"), (watchIds(it) - id).toSet())
    }
    /**
     * Another name for clearWatchProgress.
     */
    suspend fun removeWatchProgress(id: String) = clearWatchProgress(id)

    // ── EPG-Verschiebung ──────────────────────────────────────────────────────
    suspend fun getEpgShiftMinutes(): Int = snapshot()[KEY_EPG_SHIFT_MIN] ?: 0
    /** Callers pass cur + delta unchecked; the shift is kept within ±12 h. */
    suspend fun setEpgShiftMinutes(minutes: Int) =
        update { it.setEpgShiftMinutes(minutes.coerceIn(-EPG_SHIFT_MAX_MIN, EPG_SHIFT_MAX_MIN)) }

    /**
     * Fixed key names in the shared store; the public ones can be reached from outside this class.
     */
    companion object {
        /**
         * pid() reads this key.
         */
        val KEY_ACTIVE_PROFILE = stringPreferencesKey("tv_active_profile")
        /**
         * Holds a fingerprint of the form "xt|server|user" or "m3u|url".
         */
        val KEY_DELETED_FP = stringPreferencesKey("tv_deleted_playlist_fp")
        val KEY_DEVICE_MAC = stringPreferencesKey("tv_device_mac")
        val KEY_LANGUAGE = stringPreferencesKey("tv_language")
        val KEY_LIVETV_CAT_SORT = stringPreferencesKey("tv_livetv_cat_sort")
        val KEY_MOVIE_CAT_SORT = stringPreferencesKey("tv_movie_cat_sort")
        val KEY_SERIES_CAT_SORT = stringPreferencesKey("tv_series_cat_sort")
        val KEY_PLAYLIST = stringPreferencesKey("tv_playlist")
        val KEY_PROFILES_MODE = stringPreferencesKey("tv_profiles_mode")
        val KEY_SUB_STATUS = stringPreferencesKey("tv_sub_status")
        val KEY_TRIAL_EXPIRES = stringPreferencesKey("tv_trial_expires")
        val KEY_APP_INSTALLED = booleanPreferencesKey("tv_app_installed")
        val KEY_DARK_MODE = booleanPreferencesKey("tv_dark_mode")
        val KEY_IS_PAID = booleanPreferencesKey("tv_is_paid")
        val KEY_IS_PAIRED = booleanPreferencesKey("tv_is_paired")
        val KEY_THEME_ASKED = booleanPreferencesKey("tv_theme_asked")
        val KEY_DAYS_REMAINING = intPreferencesKey("tv_days_remaining")
        val KEY_EPG_SHIFT_MIN = intPreferencesKey("tv_epg_shift_min")
        /**
         * Only this class reads the profile list key.
         */
        private val KEY_PROFILES = stringPreferencesKey("tv_profiles")
        private val KEY_ALL_PLAYLISTS = stringPreferencesKey("tv_all_playlists")
        /**
         * 720 minutes. setEpgShiftMinutes turns 800 into 720 and -900 into -720.
         */
        private const val EPG_SHIFT_MAX_MIN = 12 * 60

        /**
         * Because it lives in the companion, every AppPreferences instance shares this signal.
         * extraBufferCapacity = 1 lets tryEmit succeed without suspending while one signal is
         * still pending.
         */
        private val mergeSignal = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        /** Emits when the set of merged playlists changes ([setActivePlaylists]). */
        val activeMergeSignal: Flow<Unit> = mergeSignal
    }
}
