package com.solderel.tv.data.db

/**
 * Builds a safe FTS MATCH expression from a raw search query: splits on whitespace
 * and appends `*` to EACH term (prefix match).
 * Quotes/operators are stripped so arbitrary input can't inject FTS syntax or syntax errors.
 */
fun ftsPrefixQuery(raw: String): String {
    // Characters are replaced with spaces rather than removed, so a"b becomes two terms.
    val cleaned = raw.trim().replace(Regex("[\"'`*]"), " ")
    val terms = cleaned.split(Regex("\\s+")).filter { it.isNotBlank() }.map { "$it*" }
    // "  foo bar" gives "foo* bar*". Input that is blank or only quotes gives "".
    return if (terms.isEmpty()) "" else terms.joinToString(" ")
}
