/*
 * Keeps one app-wide movie list under a single key. `set` records the list, the key and the
 * current time, and `get` returns the list only for that key and within 24 hours.
 */
package com.solderel.tv.screens.movies

// ── App-weiter Cache für Kinofilme (überlebt Navigation) ────────
object AppMovieCache {
    @Volatile var movies:    List<Movie>? = null
    @Volatile var cacheKey:  String?      = null
    @Volatile var timestamp: Long         = 0L

    fun set(key: String, list: List<Movie>) {
        movies    = list
        cacheKey  = key
        timestamp = System.currentTimeMillis()
    }

    fun get(key: String): List<Movie>? {
        val cached = movies ?: return null
        if (cacheKey != key) return null
        if (System.currentTimeMillis() - timestamp > 24 * 60 * 60_000L) { // 24 Stunden
            // An expired list is dropped here, so later reads miss as well.
            movies = null; return null
        }
        return cached
    }

    fun clear() { movies = null; cacheKey = null; timestamp = 0L }
}
