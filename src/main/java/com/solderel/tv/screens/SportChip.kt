/*
 * Immutable pair of labelKey and queryKey, compared by both values.
 */
package com.solderel.tv.screens

internal data class SportChip(val labelKey: String, val queryKey: String)
