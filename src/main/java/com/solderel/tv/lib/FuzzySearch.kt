package com.solderel.tv.lib

import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Fuzzy search with Levenshtein distance.
 * Strips combining diacritics via NFD normalization.
 * Dynamic thresholds: short words → fewer edits, longer words → more edits.
 */
object FuzzySearch {

    /**
     * Keyed by the raw input string, and entries are never removed.
     */
    private val normCache = ConcurrentHashMap<String, String>()

    fun normalizeStr(s: String): String {
        if (s.isEmpty()) return ""
        return normCache.getOrPut(s) {
            // NFD splits "é" into "e" plus a combining accent, and \p{Mn} then drops the accent.
            Normalizer.normalize(s, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}"), "")
                .lowercase()
        }
    }

    /**
     * Levenshtein edit distance
     */
    private fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length

        // Uses two rows, so memory is O(b.length). prev[j] holds the distance between the first
        // i-1 chars of a and the first j chars of b.
        val prev = IntArray(b.length + 1) { it }
        val curr = IntArray(b.length + 1)

        for (i in 1..a.length) {
            curr[0] = i
            for (j in 1..b.length) {
                curr[j] = if (a[i - 1] == b[j - 1]) {
                    prev[j - 1]
                } else {
                    // The three terms are substitution (diagonal), deletion (above) and insertion
                    // (left).
                    1 + minOf(prev[j - 1], minOf(prev[j], curr[j - 1]))
                }
            }
            // Copy curr to prev for next iteration
            for (j in 0..b.length) prev[j] = curr[j]
        }
        return prev[b.length]
    }

    /**
     * Fuzzy match: returns true if query matches text within edit distance tolerance.
     * Thresholds based on query word length:
     *   up to 7 chars: 1 edit
     *   8-11 chars: 2 edits
     *   12+ chars: 3 edits
     */
    fun fuzzyMatch(text: String, query: String): Boolean {
        if (query.isBlank()) return true
        if (text.isEmpty()) return false

        val hay = normalizeStr(text)
        val needle = normalizeStr(query.trim())

        // Exact substring match → always true
        if (hay.contains(needle)) return true
        // Needles under 3 chars match only as substrings.
        if (needle.length < 3) return false

        // Query words under 2 chars are dropped. If none remain, the loop is skipped and the
        // result is true.
        val qWords = needle.split(Regex("\\s+")).filter { it.length >= 2 }
        val hayWords = hay.split(Regex("[\\s\\-_.,:/|()\\[\\]]+")).filter { it.length >= 2 }

        for (qw in qWords) {
            // Word contained in a haystack word (or vice versa) → skip fuzzy
            if (hayWords.any { it.contains(qw) || (it.length >= 3 && qw.contains(it)) }) continue

            val threshold = when {
                qw.length <= 7 -> 1
                qw.length <= 11 -> 2
                else -> 3
            }

            val found = hayWords.any { hw ->
                if (abs(hw.length - qw.length) > threshold + 1) return@any false
                // The haystack word is cut to at most qw.length + 1 chars. "fotbol" against
                // "futbol" has distance 1, which is within threshold 1.
                levenshtein(hw.substring(0, minOf(hw.length, qw.length + 1)), qw) <= threshold
            }
            if (!found) return false
        }
        return true
    }

    /**
     * Cheap pre-filter — if substring match or all query words found, skip expensive fuzzy.
     */
    fun quickMatch(text: String, query: String): Boolean {
        if (query.isBlank()) return true
        if (text.isEmpty()) return false
        val hay = normalizeStr(text)
        val needle = normalizeStr(query.trim())
        if (hay.contains(needle)) return true
        if (needle.length < 2) return false
        val qWords = needle.split(Regex("\\s+")).filter { it.length >= 2 }
        if (qWords.isEmpty()) return false
        // Haystack words are not length-filtered here, but only those of 3+ chars may match
        // inside a longer query word.
        val hayWords = hay.split(Regex("[\\s\\-_.,:/|()\\[\\]]+")).filter { it.isNotEmpty() }
        for (qw in qWords) {
            if (!hayWords.any { it.contains(qw) || (it.length >= 3 && qw.contains(it)) }) return false
        }
        return true
    }
}
