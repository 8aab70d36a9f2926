package com.solderel.tv.data.db

/**
 * Builds the search pattern for the DAOs' `LIKE '%' || :query || '%'` from a raw search query:
 * splits on whitespace and joins the terms with `%`, so every word must appear, in the order typed.
 * Quotes and `*` are stripped.
 */
fun ftsPrefixQuery(raw: String): String {
    // Characters are replaced with spaces rather than removed, so a"b becomes two terms.
    val cleaned = raw.trim().replace(Regex("[\"'`*]"), " ")
    val terms = cleaned.split(Regex("\\s+")).filter { it.isNotBlank() }
    // "  foo bar" gives "foo%bar". Input that is blank or only quotes gives "".
    return if (terms.isEmpty()) "" else terms.joinToString("%")
}
