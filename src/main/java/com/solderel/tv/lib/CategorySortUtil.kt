/*
 * Orders category names by a tier number, then by accent-folded, case-insensitive name. tier first
 * reads the category name: accents are folded, leading punctuation is stripped, and the
 * upper-cased text is matched against three prefix lists. Only when that gives the unclassified
 * tier 4 does dominantPrefixTier look for a short letter code shared by the category's item names.
 * No state is kept between calls.
 */
package com.solderel.tv.lib

/**
 * Smart category sorting.
 * Handles Turkish umlauts, leading junk, tier ordering, and dominant-prefix analysis.
 */
object CategorySortUtil {

    /**
     * Each accented letter folds to one plain lowercase letter, upper- and lowercase alike, so 'Ş'
     * and 'ş' both give 's'; unlisted characters pass through unchanged.
     */
    private val UMLAUT_MAP = mapOf(
        'ä' to 'a', 'ö' to 'o', 'ü' to 'u',
        'Ä' to 'a', 'Ö' to 'o', 'Ü' to 'u',
        'ş' to 's', 'Ş' to 's',
        'ç' to 'c', 'Ç' to 'c',
        'ğ' to 'g', 'Ğ' to 'g',
        'ı' to 'i', 'İ' to 'i',
        'ñ' to 'n', 'Ñ' to 'n',
        'é' to 'e', 'è' to 'e', 'ê' to 'e', 'ë' to 'e',
        'É' to 'e', 'È' to 'e', 'Ê' to 'e', 'Ë' to 'e',
        'à' to 'a', 'â' to 'a', 'á' to 'a', 'ã' to 'a',
        'À' to 'a', 'Â' to 'a', 'Á' to 'a', 'Ã' to 'a',
        'í' to 'i', 'î' to 'i', 'ï' to 'i',
        'Í' to 'i', 'Î' to 'i', 'Ï' to 'i',
        'ó' to 'o', 'ô' to 'o', 'õ' to 'o',
        'Ó' to 'o', 'Ô' to 'o', 'Õ' to 'o',
        'ú' to 'u', 'û' to 'u',
        'Ú' to 'u', 'Û' to 'u',
        'ý' to 'y', 'ÿ' to 'y',
        'Ý' to 'y',
        'ß' to 's',
        'ø' to 'o', 'Ø' to 'o',
        'å' to 'a', 'Å' to 'a',
        'æ' to 'a', 'Æ' to 'a'
    )

    /**
     * Strips a leading run of brackets, dashes, bullets, separators and whitespace, so "[ TR ]
     * Sport" is matched from "TR ] SPORT" and gets tier 1.
     */
    private val LEADING_JUNK = Regex("^[\\[\\]()\\-|•·:,_/\\s*+=#@!~^]+")
    /**
     * Captures 2 to 5 ASCII letters followed directly by whitespace, a colon or a pipe, so "DE:
     * News" yields "DE" and "Sport HD" yields "Sport".
     */
    private val SENDER_PREFIX_RX = Regex("^([A-Za-z]{2,5})[\\s:|]")

    private val TIER1_PREFIXES = listOf("TR", "TUR")
    private val TIER2_PREFIXES = listOf("DE", "GER", "OSTER", "AUT")
    private val TIER3_PREFIXES = listOf(
        "ALB", "SRB", "HR", "BA", "MK", "ME", "SI", "RS", "YU", "BH",
        "FR", "IT", "ES", "SP", "NL", "PL", "PT", "BE", "CH", "AT",
        "SE", "NO", "DK", "FI", "GR", "HU", "CZ", "SK", "RO", "BG",
        "UA", "RU", "PL", "UK", "US", "EX", "AR", "AZ", "GE", "AM",
        "KZ", "UZ", "TJ", "TM", "KG", "IN", "IR", "PK", "AF", "BL",
        "EE", "LV", "LT", "MD", "CA", "ZA", "FR", "IT", "RU", "AR", "PT"
    )

    fun normalize(s: String): String {
        val sb = StringBuilder(s.length)
        for (ch in s) {
            sb.append(UMLAUT_MAP.getOrDefault(ch, ch))
        }
        return sb.toString().lowercase()
    }

    private fun cleanPrefix(name: String): String {
        val clean = normalize(name).replace(LEADING_JUNK, "")
        return clean.uppercase()
    }

    /**
     * Matching uses startsWith and checks tiers in order, so the earliest tier wins. A two-letter
     * code must not be followed by another letter, so "TRAVEL" gives 4. "TURKIYE"
     * gives 1. A lower tier sorts first, and 4 means unclassified.
     */
    private fun tierFromPrefix(prefix: String): Int {
        if (prefix.isEmpty()) return 4
        for (p in TIER1_PREFIXES) { if (matchesPrefix(prefix, p)) return 1 }
        for (p in TIER2_PREFIXES) { if (matchesPrefix(prefix, p)) return 2 }
        for (p in TIER3_PREFIXES) { if (matchesPrefix(prefix, p)) return 3 }
        return 4
    }

    private fun matchesPrefix(prefix: String, p: String): Boolean {
        if (!prefix.startsWith(p)) return false
        // Codes of three or more letters match on startsWith alone, so "GERMANY" matches "GER" and
        // gets tier 2.
        return p.length >= 3 || prefix.length == p.length || !prefix[p.length].isLetter()
    }

    fun dominantPrefixTier(itemNames: List<String>): Int {
        if (itemNames.isEmpty()) return 4
        val prefixes = itemNames.mapNotNull { name ->
            val m = SENDER_PREFIX_RX.find(name.trim())
            m?.groupValues?.get(1)?.uppercase()
        }
        if (prefixes.isEmpty()) return 4

        val freq = HashMap<String, Int>(prefixes.size)
        for (p in prefixes) {
            freq[p] = (freq[p] ?: 0) + 1
        }
        // On equal counts the winner depends on HashMap iteration order.
        val top = freq.maxByOrNull { it.value } ?: return 4
        // The share counts all item names, coded or not: 4 "DE:" names among 10 give 0.4, enough
        // for tier 2.
        val ratio = top.value.toDouble() / itemNames.size
        return if (ratio >= 0.4) tierFromPrefix(top.key) else 4
    }

    fun tier(catName: String, itemNames: List<String>? = null): Int {
        val prefix = cleanPrefix(catName)
        val t = tierFromPrefix(prefix)
        // A tier read from the category name always beats what its items suggest.
        if (t != 4) return t
        if (!itemNames.isNullOrEmpty()) {
            return dominantPrefixTier(itemNames)
        }
        return 4
    }

    fun smartSortCategories(
        categories: List<String>,
        itemsPerCat: Map<String, List<String>> = emptyMap()
    ): List<String> {
        return categories.sortedWith { a, b ->
            val ta = tier(a, itemsPerCat[a])
            val tb = tier(b, itemsPerCat[b])
            // Equal tiers fall back to folded name order; sortedWith is stable, so names equal
            // after folding keep their input order.
            if (ta != tb) ta - tb
            else normalize(a).compareTo(normalize(b))
        }
    }
}
