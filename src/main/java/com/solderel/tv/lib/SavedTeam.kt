/*
 * Immutable team record; sport and wmLogo are optional and default to null, so callers may omit
 * them.
 */
package com.solderel.tv.lib

data class SavedTeam(
    val id: String,
    val name: String,
    val logo: String,
    val sport: String? = null,
    val wmLogo: String? = null
)
