/*
 * Reads one DataStore snapshot and rebuilds ParentalControl's in-memory state from it: PIN hash,
 * session and lockout timestamps, failure count, recovery code, locked sets, seen categories per
 * kind, per-playlist locks and flags. Missing keys fall back to null, 0, empty or false. Derived
 * values come last, after every field is loaded.
 */
package com.solderel.tv.lib

import android.content.Context

import com.solderel.tv.data.storage.dataStore

import kotlinx.coroutines.flow.first

internal suspend fun reload(c: Context) {
    val p = c.dataStore.data.first()
    ParentalControl.pinHash = p[ParentalControl.pKey("pin_hash")]
    // customPin يعكس وجود pin_hash مخزّن.
    ParentalControl.customPin = ParentalControl.pinHash != null
    ParentalControl.sessionTs = p[ParentalControl.pLongKey("session_ts")] ?: 0L
    ParentalControl.lockoutUntil = p[ParentalControl.pLongKey("lockout_until")] ?: 0L
    // Stored as a long and narrowed to Int here.
    ParentalControl.failedAttempts = (p[ParentalControl.pLongKey("failed_attempts")] ?: 0L).toInt()
    ParentalControl.recoveryCode = p[ParentalControl.pKey("recovery_code")]
    // تحميل الأقفال: global أولاً، ثم locked_<playlist> كاحتياط.
    val globalLocked = p[ParentalControl.pKey("pc_locks_global")] ?: ""
    val legacyLocked = p[ParentalControl.pKey("locked_${ParentalControl.currentPlKey}")] ?: ""
    // A non-blank global list wins; otherwise the current playlist's legacy list is used. For
    // example, global "" with legacy "Adults\nNews" gives raw "Adults\nNews".
    val raw = if (globalLocked.isNotBlank()) globalLocked
              else if (legacyLocked.isNotBlank()) legacyLocked
              else ""
    // Both sets are cleared first so entries absent from storage do not survive a reload.
    ParentalControl.lockedSet.clear()
    ParentalControl.normalizedLocked.clear()
    if (raw.isNotBlank()) {
        for (cat in raw.split("\n")) {
            if (cat.isBlank()) continue
            ParentalControl.lockedSet.add(cat)
            // Each raw name is also kept in normalized form, alongside its original spelling.
            ParentalControl.normalizedLocked.add(ParentalControl.normalizeCategoryName(cat))
        }
    }

    // تحميل seen_categories لكل نوع محتوى
    listOf("live", "movies", "series").forEach { kind ->
        val target = when (kind) { "live" -> ParentalControl.seenLive; "movies" -> ParentalControl.seenMovies; else -> ParentalControl.seenSeries }
        target.clear()
        val seenRaw = p[ParentalControl.pKey("seen_$kind")] ?: ""
        if (seenRaw.isNotBlank()) {
            for (cat in seenRaw.split("\n")) {
                if (cat.isNotBlank()) target.add(cat)
            }
        }
    }
    ParentalControl.perPlaylistLocked.clear()
    val perRaw = p[ParentalControl.pKey("pc_per_locks")] ?: ""
    if (perRaw.isNotBlank()) {
        for (cat in perRaw.split("\n")) {
            if (cat.isNotBlank()) ParentalControl.perPlaylistLocked.add(cat)
        }
    }
    // Enabled only when the stored flag is exactly true; a missing key counts as disabled.
    ParentalControl._enabled.value = p[ParentalControl.pBoolKey("enabled")] == true
    ParentalControl.setupSeenFlag = p[ParentalControl.pBoolKey("setup_seen")] == true
    ParentalControl.recomputeLockedCount()
    // مسح كاش الجلسة: بعد إعادة التحميل يجب أن يُعاد حساب session_valid فوراً.
    ParentalControl._sessionValidCacheTs = 0L
    ParentalControl._sessionValid.value = ParentalControl.isPinSessionValidInternal()
    ParentalControl.bumpTick()
}
