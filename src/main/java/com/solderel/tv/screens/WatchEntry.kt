/*
 * Pairs a name with savedAt, the value WatchEntryDescendingComparator orders by, newest first.
 */
package com.solderel.tv.screens

data class WatchEntry(val name: String, val savedAt: Long)
