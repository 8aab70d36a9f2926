/*
 * Keeps parental-control state for the current profile in memory, mirrors it into DataStore
 * preferences under profile-scoped keys, and publishes enabled, locked-count, session and
 * change-tick values as StateFlows. init must run first, because it stores the context and loads
 * everything through reload; until then every ctx?.dataStore?.edit call is skipped and only memory
 * changes. PIN checks compare SHA-256 hex digests and count failures toward a timed lockout. A
 * correct PIN opens a time-limited session, which canAccessCategory and
 * canAccessCategoryForPlaylist require for locked categories. Lock matching goes through
 * normalizeCategoryName, and a prefetch path fills the seen-category lists from an Xtream server's
 * category calls.
 */
package com.solderel.tv.lib

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.data.storage.currentProfileId
import com.solderel.tv.data.storage.dataStore
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Parental control system.
 *
 * Includes:
 * - PIN hashing (SHA-256), session management, brute-force lockout (3 attempts / 5 min)
 * - Recovery code (8 digits) for PIN reset
 * - Locked categories (canonicalized) with per-playlist support
 * - Adult content auto-detection
 * - Seen categories
 */
object ParentalControl {

    /**
     * Accepted while no hash is stored: activePinHash falls back to the hash of this value.
     */
    private const val DEFAULT_PIN = "0000"

    // ── Brute-force protection ────────────────────────────────────────────────
    private const val MAX_FAILED_ATTEMPTS = 3
    /**
     * 5 * 60 * 1000 = 300000 ms, counted from the failure that brings failedAttempts to
     * MAX_FAILED_ATTEMPTS.
     */
    private const val LOCKOUT_DURATION_MS = 5 * 60 * 1000L

    // ── Session duration ──────────────────────────────────────────────────────
    private const val SESSION_DURATION_MS = 15 * 60 * 1000L // 15 minutes

    // ── Fields ────────────────────────────────────────────────────────────────
    private var pinHash: String? = null
    /**
     * Becomes true only through setPin; resetParentalControl and a successful verifyRecoveryCode
     * set it back to false.
     */
    private var customPin: Boolean = false
    /**
     * Eight decimal digits, created the first time enableParentalControl runs without a stored
     * code and kept after that.
     */
    var recoveryCode: String? = null
        private set
    /**
     * Stored as a Long preference and narrowed to Int on reload.
     */
    internal var failedAttempts: Int = 0
    /**
     * Absolute wall-clock time in milliseconds; 0 means no lockout is recorded.
     */
    private var lockoutUntil: Long = 0L
    /**
     * Wall-clock time of the last session-opening PIN check; 0 means no session.
     */
    internal var sessionTs: Long = 0L
    private var setupSeenFlag: Boolean = false

    // Session validity cache
    private var _sessionValidCache: Boolean = false
    /**
     * Setting this to 0 makes the next isPinSessionValid call recompute instead of answering from
     * the cache.
     */
    private var _sessionValidCacheTs: Long = 0L

    // Locked categories
    private val lockedSet = mutableSetOf<String>()
    // Seen categories per kind
    private val seenLive = linkedSetOf<String>(); private val seenMovies = linkedSetOf<String>(); private val seenSeries = linkedSetOf<String>()

    /**
     * Only compared in setPlaylistKey; the preference keys are built from the profile id, not from
     * this value.
     */
    internal var currentPlKey: String = "default"

    // Normalized names for fast lookup
    private val normalizedLocked = mutableSetOf<String>()
    private val perPlaylistLocked = mutableSetOf<String>()

    /**
     * Null until init runs, and every persisted write is skipped while it is null.
     */
    private var ctx: Context? = null
    /**
     * Used only by isLockedOut, which cannot suspend and so launches its write here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── StateFlows ────────────────────────────────────────────────────────────
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _lockedCount = MutableStateFlow(0)
    val lockedCount: StateFlow<Int> = _lockedCount.asStateFlow()

    private val _sessionValid = MutableStateFlow(false)
    val sessionValid: StateFlow<Boolean> = _sessionValid.asStateFlow()

    /**
     * Incremented on each change so collectors get a new value even when enabled, lockedCount and
     * sessionValid stay the same.
     */
    private val _tick = MutableStateFlow(0)
    val tick: StateFlow<Int> = _tick.asStateFlow()

    // ── Per-profile DataStore keys ────────────────────────────────────────────
    private fun pid(): String = currentProfileId
    /**
     * Keys look like tv_p_<profile>_pc_pin_hash. The profile id is read on every call, so after
     * currentProfileId changes, reads and writes go to the other profile's entries and the fields
     * are stale until reload runs.
     */
    internal fun pKey(suffix: String): Preferences.Key<String> =
        stringPreferencesKey("tv_p_${pid()}_pc_$suffix")
    internal fun pLongKey(suffix: String): Preferences.Key<Long> =
        longPreferencesKey("tv_p_${pid()}_pc_$suffix")
    internal fun pBoolKey(suffix: String): Preferences.Key<Boolean> =
        booleanPreferencesKey("tv_p_${pid()}_pc_$suffix")

    private fun bumpTick() {
        _tick.value = _tick.value + 1
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────
    suspend fun init(context: Context) {
        // Keeps the application context rather than the caller's, because this object outlives any
        // single screen.
        ctx = context.applicationContext
        // If reading the active profile fails or returns blank, currentProfileId keeps its current
        // value and the exception is swallowed.
        try {
            val mgr = AppPreferences(context)
            val stored = mgr.getActiveProfileId()
            if (!stored.isNullOrBlank()) currentProfileId = stored
        } catch (_: Exception) {}
        reload()
    }

    /**
     * Returns at once before init. Otherwise it takes one snapshot of the preferences and rebuilds
     * every field and flow from it, replacing what was in memory.
     */
    suspend fun reload() {
        val context = ctx ?: return
        withContext(Dispatchers.IO) {
            val prefs = context.dataStore.data.first()
            pinHash = prefs[pKey("pin_hash")]
            customPin = prefs[pBoolKey("custom_pin")] ?: false
            recoveryCode = prefs[pKey("recovery_code")]
            failedAttempts = (prefs[pLongKey("failed_attempts")] ?: 0L).toInt()
            lockoutUntil = prefs[pLongKey("lockout_until")] ?: 0L
            sessionTs = prefs[pLongKey("session_ts")] ?: 0L
            setupSeenFlag = prefs[pBoolKey("setup_seen")] ?: false

            lockedSet.clear()
            normalizedLocked.clear()
            prefs[pKey("locked")]?.split("\u0001")?.filter { it.isNotEmpty() }?.forEach {
                lockedSet.add(it)
                normalizedLocked.add(normalizeCategoryName(it))
            }

            perPlaylistLocked.clear()
            // These entries already hold normalized names from perKey, so they are added
            // unchanged.
            prefs[pKey("locked_pl")]?.split("\u0001")?.filter { it.isNotEmpty() }?.forEach {
                perPlaylistLocked.add(it)
            }

            for ((kind, seen) in listOf("live" to seenLive, "movies" to seenMovies, "series" to seenSeries)) {
                seen.clear()
                prefs[pKey("seen_$kind")]?.split("\u0001")?.filter { it.isNotEmpty() }?.forEach { seen.add(it) }
            }

            _enabled.value = prefs[pBoolKey("enabled")] ?: false
            _sessionValid.value = isPinSessionValidInternal()
            // Forces the next isPinSessionValid call to recompute instead of returning a value
            // cached before the reload.
            _sessionValidCacheTs = 0L
            recomputeLockedCount()
            bumpTick()
        }
    }

    /**
     * The same key again does nothing; a new key triggers a full reload.
     */
    suspend fun setPlaylistKey(key: String) {
        if (key == currentPlKey) return
        currentPlKey = key
        reload()
    }

    // ── SHA-256 hash ──────────────────────────────────────────────────────────
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits (negative bytes format as their unsigned
        // value), so the 32-byte digest gives a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // ── PIN management ────────────────────────────────────────────────────────
    fun hasCustomPin(): Boolean = customPin

    private val activePinHash: String get() = pinHash ?: sha256(DEFAULT_PIN)

    suspend fun verifyPin(pin: String): Boolean {
        return verifyInternal(pin, openSession = true)
    }

    suspend fun verifyPinWithoutSession(pin: String): Boolean {
        return verifyInternal(pin, openSession = false)
    }

    /**
     * The lockout check comes before the comparison, so while locked out even the right PIN
     * returns false and the failure count does not grow.
     */
    private suspend fun verifyInternal(pin: String, openSession: Boolean): Boolean {
        if (isLockedOut()) return false
        val ok = sha256(pin) == activePinHash
        if (!ok) {
            incrementFailedAttempts()
            return false
        }
        // With openSession false, a correct PIN still clears the failure count but leaves
        // sessionTs unchanged.
        if (openSession) markPinSessionValid()
        resetFailedAttempts()
        return true
    }

    suspend fun setPin(newPin: String) {
        // For example "1234" passes, while "123" or "12a4" throws IllegalArgumentException before
        // anything changes.
        require(newPin.length == 4 && newPin.all { it.isDigit() }) { "PIN muss genau 4 Ziffern haben" }
        val hash = sha256(newPin)
        pinHash = hash
        customPin = true
        ctx?.dataStore?.edit {
            it[pKey("pin_hash")] = hash
            it[pBoolKey("custom_pin")] = true
        }
        resetFailedAttempts()
        // Changing the PIN ends any open session, so the new PIN has to be entered before locked
        // categories open again.
        clearPinSession()
        bumpTick()
    }

    /**
     * Removes PIN, recovery code, locks, setup flag and enabled flag from storage. The
     * seen-category lists stay, and the failure counters and session timestamp are zeroed by the
     * two calls at the end.
     */
    suspend fun resetParentalControl() {
        pinHash = null
        customPin = false
        lockedSet.clear()
        normalizedLocked.clear()
        perPlaylistLocked.clear()
        recoveryCode = null
        ctx?.dataStore?.edit {
            it.remove(pKey("pin_hash"))
            it.remove(pBoolKey("custom_pin"))
            it.remove(pKey("recovery_code"))
            it.remove(pKey("locked"))
            it.remove(pKey("locked_pl"))
            it.remove(pBoolKey("setup_seen"))
            it.remove(pBoolKey("enabled"))
        }
        setupSeenFlag = false
        _enabled.value = false
        _lockedCount.value = 0
        resetFailedAttempts()
        clearPinSession()
        bumpTick()
    }

    // ── Session ───────────────────────────────────────────────────────────────
    private fun isPinSessionValidInternal(): Boolean {
        // Used on reload; unlike isPinSessionValid it neither caches nor updates the flow.
        if (sessionTs <= 0L) return false
        return System.currentTimeMillis() - sessionTs < SESSION_DURATION_MS
    }

    /**
     * Answers from a 500 ms cache. Example: with a session opened at t=0, a call at 899800 caches
     * true, and a call at 900100 still returns true because only 300 ms have passed, though the
     * session expired at 900000. This method is also where _sessionValid turns false on expiry, so
     * the flow only changes when something calls it or reload runs.
     */
    fun isPinSessionValid(): Boolean {
            // 500ms cache
            val now = System.currentTimeMillis()
            if (now - _sessionValidCacheTs < 500L) return _sessionValidCache
            val valid = sessionTs > 0 && (now - sessionTs) < SESSION_DURATION_MS
            _sessionValidCache = valid
            _sessionValidCacheTs = now
            if (_sessionValid.value != valid) _sessionValid.value = valid
            return valid
        }

    /**
     * The timestamp is persisted, so after a restart reload treats the session as valid until 15
     * minutes have passed.
     */
    suspend fun markPinSessionValid() {
        sessionTs = System.currentTimeMillis()
        _sessionValid.value = true
        _sessionValidCacheTs = 0L // invalidate cache
        ctx?.dataStore?.edit { it[pLongKey("session_ts")] = sessionTs }
        bumpTick()
    }

    suspend fun clearPinSession() {
        sessionTs = 0L
        _sessionValid.value = false
        _sessionValidCacheTs = 0L // invalidate cache
        ctx?.dataStore?.edit { it[pLongKey("session_ts")] = 0L }
        bumpTick()
    }

    // ── Brute-force protection ────────────────────────────────────────────────
    fun isLockedOut(): Boolean {
            // No lockout has been recorded, so there is nothing to expire.
            if (lockoutUntil <= 0) return false
            // Once lockoutUntil has passed, this returns false at once. The counters are reset in
            // memory here and written on a background coroutine, so the stored values may still
            // show a lockout for a short moment.
            if (System.currentTimeMillis() > lockoutUntil) {
                failedAttempts = 0
                lockoutUntil = 0L
                // The scope uses SupervisorJob, so a failing write does not cancel other launches.
                scope.launch {
                    ctx?.dataStore?.edit {
                        it[pLongKey("failed_attempts")] = failedAttempts.toLong()
                        it[pLongKey("lockout_until")] = lockoutUntil
                    }
                    bumpTick()
                }
                return false
            }
            return true
        }

    /**
     * Example: with lockoutUntil 90000 ms ahead this returns 90000, which formatMmSs shows as
     * 1:30. Once the time has passed it returns 0.
     */
    fun getLockoutRemainingMs(): Long =
        if (lockoutUntil > 0) (lockoutUntil - System.currentTimeMillis()).coerceAtLeast(0L) else 0L

    /**
     * Example: after one failure, 3 - 1 = 2 attempts remain. The result never drops below 0.
     */
    fun getAttemptsRemaining(): Int = (MAX_FAILED_ATTEMPTS - failedAttempts).coerceAtLeast(0)

    /**
     * The first two failures store lockoutUntil = 0. The third sets it to now + 300000. After that
     * time, isLockedOut zeroes the count, so a new round again gets three tries.
     */
    private suspend fun incrementFailedAttempts() {
        failedAttempts++
        val newLockout = if (failedAttempts >= MAX_FAILED_ATTEMPTS) {
            System.currentTimeMillis() + LOCKOUT_DURATION_MS
        } else 0L
        lockoutUntil = newLockout
        ctx?.dataStore?.edit {
            it[pLongKey("failed_attempts")] = failedAttempts.toLong()
            it[pLongKey("lockout_until")] = newLockout
        }
        bumpTick()
    }

    /**
     * Called after every successful PIN or recovery check and on PIN change or reset.
     */
    internal suspend fun resetFailedAttempts() {
        failedAttempts = 0
        lockoutUntil = 0L
        ctx?.dataStore?.edit {
            it[pLongKey("failed_attempts")] = 0L
            it[pLongKey("lockout_until")] = 0L
        }
        bumpTick()
    }

    // ── Enable / disable ──────────────────────────────────────────────────────
    fun isEnabled(): Boolean = _enabled.value

    /**
     * A code is created only when none is stored, so enabling again returns the same code;
     * disabling does not clear it.
     */
    suspend fun enableParentalControl(): String {
        if (recoveryCode.isNullOrBlank()) {
            recoveryCode = generateRecoveryCode()
            ctx?.dataStore?.edit { it[pKey("recovery_code")] = recoveryCode.orEmpty() }
        }
        _enabled.value = true
        ctx?.dataStore?.edit { it[pBoolKey("enabled")] = true }
        bumpTick()
        return recoveryCode!!
    }

    /**
     * Disabling also ends the session, so enabling again needs a new PIN entry.
     */
    suspend fun disableParentalControl() {
        _enabled.value = false
        ctx?.dataStore?.edit { it[pBoolKey("enabled")] = false }
        clearPinSession()
        bumpTick()
    }

    // ── Recovery code ─────────────────────────────────────────────────────────
    suspend fun verifyRecoveryCode(code: String): Boolean {
        val stored = recoveryCode ?: return false
        if (code.length != stored.length) return false
        var diff = 0
        for (i in code.indices) diff = diff or ((code[i].code) xor (stored[i].code))
        if (diff != 0) return false
        // Removing the hash makes the default PIN active again until setPin is called. The
        // recovery code itself stays valid.
        pinHash = null
        customPin = false
        ctx?.dataStore?.edit {
            it.remove(pKey("pin_hash"))
            it[pBoolKey("custom_pin")] = false
        }
        resetFailedAttempts()
        markPinSessionValid()
        return true
    }

    private fun generateRecoveryCode(): String {
        val random = java.security.SecureRandom()
        // Each of the 8 characters is a digit from 0 to 9; it is kept as a string, so leading
        // zeros survive.
        return buildString(8) { repeat(8) { append(random.nextInt(10)) } }
    }

    private fun recomputeLockedCount() {
        // Counts raw global names plus per-playlist entries. Two raw spellings that normalize to
        // the same name count twice.
        _lockedCount.value = lockedSet.size + perPlaylistLocked.size
    }

    private suspend fun persistLocked() {
        // Only raw names are stored; normalizedLocked is rebuilt from them on reload.
        val str = lockedSet.joinToString("\u0001")
        ctx?.dataStore?.edit { it[pKey("locked")] = str }
        recomputeLockedCount()
        bumpTick()
    }

    fun hasAnyLocks(): Boolean = normalizedLocked.isNotEmpty() || perPlaylistLocked.isNotEmpty()
    val lockedCategories: Set<String> get() = lockedSet.toSet()

    fun isCategoryLocked(name: String?): Boolean {
        if (name.isNullOrEmpty() || normalizedLocked.isEmpty()) return false
        // The raw name is tried first and hits when it is already in normalized form, such as
        // "kids". Otherwise "  KIDS " normalizes to "kids" and is found on the second check.
        if (normalizedLocked.contains(name)) return true
        return normalizedLocked.contains(normalizeCategoryName(name))
    }

    suspend fun lockCategory(name: String) {
        if (name.isBlank()) return
        // Only an identical raw name counts as a duplicate and returns without writing. A
        // different spelling of the same name is added as a second raw entry.
        if (!lockedSet.add(name)) return
        normalizedLocked.add(normalizeCategoryName(name))
        persistLocked()
        // Ends the session so the new lock applies at once instead of after the session expires.
        clearPinSession()
    }

    suspend fun unlockCategory(name: String) {
        val canon = normalizeCategoryName(name)
        // Removes every raw spelling that normalizes to the same name, so unlockCategory("kids")
        // removes both "Kids" and "KIDS ".
        val match = lockedSet.filter { it == name || normalizeCategoryName(it) == canon }
        if (match.isEmpty()) return
        match.forEach { lockedSet.remove(it) }
        normalizedLocked.remove(canon)
        persistLocked()
        clearPinSession()
    }

    /**
     * Everything is open while the feature is disabled or no global lock exists. A locked name
     * needs a valid session.
     */
    fun canAccessCategory(name: String?): Boolean {
        if (!isEnabled() || normalizedLocked.isEmpty()) return true
        if (!isCategoryLocked(name)) return true
        return isPinSessionValid()
    }

    private fun perKey(playlistKey: String, name: String): String =
        "$playlistKey\u0002${normalizeCategoryName(name)}"

    private suspend fun persistPerLocked() {
        val str = perPlaylistLocked.joinToString("\u0001")
        ctx?.dataStore?.edit { it[pKey("locked_pl")] = str }
        recomputeLockedCount()
        bumpTick()
    }

    /**
     * A global lock applies whatever playlist key is passed, including a null or blank one.
     */
    fun isCategoryLockedForPlaylist(name: String?, playlistKey: String?): Boolean {
        if (name.isNullOrEmpty()) return false
        if (isCategoryLocked(name)) return true
        if (playlistKey.isNullOrBlank() || perPlaylistLocked.isEmpty()) return false
        return perPlaylistLocked.contains(perKey(playlistKey, name))
    }

    suspend fun lockCategoryForPlaylist(name: String, playlistKey: String) {
        if (name.isBlank() || playlistKey.isBlank()) return
        val key = perKey(playlistKey, name)
        if (!perPlaylistLocked.add(key)) return
        persistPerLocked()
        clearPinSession()
    }

    /**
     * The name is not checked for blank; such a name just builds a key that is not in the set, so
     * nothing changes.
     */
    suspend fun unlockCategoryForPlaylist(name: String, playlistKey: String) {
        if (playlistKey.isBlank()) return
        if (!perPlaylistLocked.remove(perKey(playlistKey, name))) return
        persistPerLocked()
        clearPinSession()
    }

    /**
     * There is no early return for an empty global set here, since per-playlist locks may still
     * apply.
     */
    fun canAccessCategoryForPlaylist(name: String?, playlistKey: String?): Boolean {
        if (!isEnabled()) return true
        if (!isCategoryLockedForPlaylist(name, playlistKey)) return true
        return isPinSessionValid()
    }

    // ── Adult detection ───────────────────────────────────────────────────────
    private val ADULT_KEYWORDS = listOf(
        "xxx", "porn", "porno", "hustler", "brazzers", "playboy", "vivid",
        "dorcel", "penthouse", "naughty", "nude", "erotik", "erotic", "eroti",
        "adult", "+18", "18+", "sex", "hardcore", "fetish", "kink",
        "redtube", "milf", "anal", "amateur"
    )

    /**
     * Plain substring matching on the lowercased name, so a keyword inside a longer word also
     * counts as a match.
     */
    fun isAdultName(name: String): Boolean {
        val n = name.lowercase()
        return ADULT_KEYWORDS.any { n.contains(it) }
    }

    fun detectAdultCategories(names: List<String>): List<String> = names.filter { isAdultName(it) }

    // ── Category normalization ────────────────────────────────────────────────
    private val ALLOWED_RANGES = listOf(
        0x20..0x7E, 0xA0..0x24F, 0x370..0x3FF, 0x400..0x4FF, 0x600..0x6FF
    )

    /**
     * Code points outside these ranges, such as emoji and zero-width characters, are dropped
     * during normalization.
     */
    private fun isAllowedCp(cp: Int): Boolean = ALLOWED_RANGES.any { cp in it }

    internal fun normalizeCategoryName(name: String): String {
        if (name.isEmpty()) return ""
        // Keep only allowed code points, then collapse whitespace
        val sb = StringBuilder(name.length)
        var i = 0
        while (i < name.length) {
            // codePointAt reads a whole surrogate pair, and charCount advances by 2 for such pairs
            // so the loop never splits one.
            val cp = name.codePointAt(i)
            if (isAllowedCp(cp)) sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        val ws = Regex("[\\s\\u00A0\\u200B\\u200C\\u200D\\uFEFF]+")
        val out = sb.toString().replace(ws, " ").trim().lowercase()
        // Names made only of other scripts keep their original code points.
        return if (out.isNotEmpty()) out else name.replace(ws, " ").trim().lowercase()
    }

    // ── Utility ───────────────────────────────────────────────────────────────
    fun formatMmSs(ms: Long): String {
        // Rounds up to whole seconds: 61001 ms gives 62 seconds, shown as "1:02". Zero or negative
        // input shows "0:00".
        val total = ((ms + 999) / 1000).coerceAtLeast(0)
        return "${total / 60}:${(total % 60).toString().padStart(2, '0')}"
    }

    // ── Seen categories ───────────────────────────────────────────────────────
    private val SPECIAL_NAMES = setOf(
        "alle", "all", "favoriten", "favorites", "favoriler", "favoris",
        "tümü", "tümünü", "favori", "favs", "wszystko", "ulubione",
        "все", "всё", "избранное", "الكل", "المفضلة", "preferiti",
        "preferidos", "todas", "todos", "semua", "favorit", "favoritos"
    )

    /**
     * Blank names count as special, so they are never recorded. The check is case-insensitive
     * after trimming, so "All " matches.
     */
    private fun isSpecialCatName(n: String): Boolean {
        val clean = n.trim().lowercase()
        if (clean.isBlank()) return true
        return SPECIAL_NAMES.contains(clean)
    }

    /**
     * An unknown kind is ignored. Names are stored trimmed, in first-seen order because the sets
     * are linked, and storage is written only when at least one new name was added. Nothing here
     * removes a seen name.
     */
    suspend fun recordSeenCategories(kind: String, names: List<String>) {
        if (names.isEmpty()) return
        val seen = when (kind) {
            "live" -> seenLive
            "movies" -> seenMovies
            "series" -> seenSeries
            else -> return
        }
        var changed = false
        for (n in names) {
            val t = n.trim()
            if (t.isBlank() || isSpecialCatName(t)) continue
            if (seen.add(t)) changed = true
        }
        if (!changed) return
        val str = seen.joinToString("\u0001")
        ctx?.dataStore?.edit { it[pKey("seen_$kind")] = str }
        bumpTick()
    }

    /**
     * Returns a copy, so callers cannot change the stored sets.
     */
    fun getSeenCategories(kind: String): List<String> {
        val seen = when (kind) {
            "live" -> seenLive
            "movies" -> seenMovies
            "series" -> seenSeries
            else -> return emptyList()
        }
        return seen.toList()
    }

    // ── Setup wizard ──────────────────────────────────────────────────────────
    fun hasSeenSetup(): Boolean = setupSeenFlag

    /**
     * Only the first call writes; later calls return at once.
     */
    suspend fun markSetupSeen() {
        if (setupSeenFlag) return
        setupSeenFlag = true
        ctx?.dataStore?.edit { it[pBoolKey("setup_seen")] = true }
        bumpTick()
    }

    // ── Prefetch categories ───────────────────────────────────────────────────
    internal fun parseXtreamFromUrl(url: String?): Triple<String, String, String>? {
        if (url.isNullOrBlank()) return null
        return try {
            val uri = java.net.URI(url)
            val query = uri.rawQuery ?: return null
            val params = query.split("&").associate { pair ->
                val idx = pair.indexOf('=')
                if (idx < 0) pair to "" else pair.substring(0, idx) to
                        try { java.net.URLDecoder.decode(pair.substring(idx + 1), "UTF-8") } catch (_: Exception) { pair.substring(idx + 1) }
            }
            // "username" wins over "user" when both are present, and "password" wins over "pass".
            val user = params["username"] ?: params["user"] ?: return null
            val pass = params["password"] ?: params["pass"] ?: return null
            if (user.isBlank() || pass.isBlank()) return null
            val scheme = uri.scheme
            val host = uri.host
            val port = if (uri.port != -1) ":${uri.port}" else ""
            Triple("$scheme://$host$port", user, pass)
        } catch (_: Exception) { null }
    }

    /**
     * Takes credentials from the playlist's Xtream fields, with trailing slashes removed from the
     * server. If any of the three is blank, it tries the ones parsed from the playlist URL.
     */
    suspend fun prefetchCategoriesFromPlaylist(playlist: PlaylistData?) {
        if (playlist == null) {
            android.util.Log.w("ParentalControl", "prefetch: playlist=null, skipping")
            return
        }
        var server = playlist.xtreamServer?.trimEnd('/')
        var user = playlist.xtreamUsername
        var pass = playlist.xtreamPassword

        // If xtream fields null, try to parse from M3U URL query params
        if (server.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) {
            val parsed = parseXtreamFromUrl(playlist.url)
            if (parsed != null) {
                // All three values are replaced together, even if only one was missing.
                server = parsed.first; user = parsed.second; pass = parsed.third
                android.util.Log.i("ParentalControl", "prefetch: parsed Xtream creds from M3U URL → server=$server user=$user")
            }
        }

        if (server.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) {
            android.util.Log.w("ParentalControl", "prefetch: no Xtream credentials (type=${playlist.type} url=${playlist.url?.take(80)}…) → tab-open will populate later")
            return
        }
        android.util.Log.i("ParentalControl", "prefetch: starting Xtream API calls for $server")
        try {
            val api = XtreamApi(server, user, pass)
            // All three category lists are fetched before any is recorded, so a failure in any
            // fetch records none of them.
            withContext(Dispatchers.IO) {
                val live = api.getLiveCategories().map { it.categoryName }
                val movies = api.getVodCategories().map { it.categoryName }
                val series = api.getSeriesCategories().map { it.categoryName }
                recordSeenCategories("live", live)
                recordSeenCategories("movies", movies)
                recordSeenCategories("series", series)
                android.util.Log.i("ParentalControl", "prefetch: live=${live.size} movies=${movies.size} series=${series.size}")
            }
        } catch (e: Exception) {
            // Failures are only logged; the caller never sees the exception.
            android.util.Log.e("ParentalControl", "prefetch fatal: ${e.message}")
        }
    }
}
