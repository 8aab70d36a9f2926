package com.solderel.tv.screens.tvguide

import androidx.compose.ui.unit.dp
import com.solderel.tv.lib.I18n
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val SpSm = 8.dp
private val SpMd = 12.dp
private val SpLg = 16.dp
private val SpXl = 20.dp

private val RdSm = 4.dp
private val RdMd = 8.dp
private val RdLg = 12.dp

private val ChCellWidth = 190.dp
private val HeaderHeight = 64.dp

private val _timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
private fun fmtTime(ms: Long): String = _timeFmt.format(Date(ms))

private fun fmtDuration(startMs: Long, endMs: Long): String {
    // Partial minutes are truncated, and an end before the start clamps to 0.
    val minutes = ((endMs - startMs) / 60_000).coerceAtLeast(0)
    return if (minutes < 60) {
        "$minutes ${I18n.t("guide.minutesShort")}"
    } else {
        // For example, 125 minutes gives 2 hours and 5 minutes, while exactly 120 shows hours
        // only.
        val hours = (minutes / 60).toInt()
        val mins = (minutes % 60).toInt()
        if (mins == 0) "$hours ${I18n.t("guide.hoursShort")}"
        else "$hours ${I18n.t("guide.hoursShort")} $mins ${I18n.t("guide.minutesShort")}"
    }
}

// Strips combining diacritical marks and lowercases the result.
private fun normalizeStr(s: String): String {
    // NFD splits "é" into "e" plus a combining mark, so the regex below can drop the mark.
    val n = Normalizer.normalize(s, Normalizer.Form.NFD)
    return n.replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "").lowercase()
}
