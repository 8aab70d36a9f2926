package com.solderel.tv.lib

private val M3U_ATTR_RX = Regex("""[\w-]+="[^"]*"""")

/**
 * The title of an #EXTINF line: the text after the first comma behind the last attribute, so a
 * title may hold commas ("#EXTINF:-1 group-title="A, B",News, Weather" gives "News, Weather").
 */
internal fun m3uTitle(extinf: String): String =
    extinf.substring(M3U_ATTR_RX.findAll(extinf).lastOrNull()?.range?.last?.plus(1) ?: 0).substringAfter(",").trim()
