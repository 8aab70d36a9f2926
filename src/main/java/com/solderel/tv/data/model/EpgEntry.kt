/*
 * One programme-guide entry whose start and end times are held as plain strings, with an optional
 * description.
 */
package com.solderel.tv.data.model

data class EpgEntry(
    val title: String,
    val start: String,
    val end: String,
    val description: String? = null
)
