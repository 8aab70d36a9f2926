/*
 * Describes one programme guide entry, with its start and end times held in milliseconds.
 */
package com.solderel.tv.screens.tvguide

data class GuideEpgEntry(val title: String, val startMs: Long, val endMs: Long, val desc: String? = null)
