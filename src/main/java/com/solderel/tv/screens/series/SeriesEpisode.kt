/*
 * Holds one series episode and turns its raw title into a display title led by a zero-padded
 * season and episode tag.
 */
package com.solderel.tv.screens.series

data class SeriesEpisode(
    val id:              String,
    val title:            String,
    val url:              String,
    val thumbnail:        String?  = null,
    val durationSecs:     Long     = 0L,
    val episodeNum:       Int      = 0,
    val seasonNum:        Int      = 0,
    val containerExtension: String = "mkv"
) {
    fun displayTitle(): String {
        // Season 1, episode 5 gives S01E05; numbers of three or more digits are kept in full.
        val tag = "S" + seasonNum.toString().padStart(2, '0') + "E" + episodeNum.toString().padStart(2, '0')
        val ep  = cleanTitle(title)
        // Only the tag is returned when cleaning leaves a blank title or exactly the tag.
        return if (ep.isNotBlank() && ep != tag) "$tag  $ep" else tag
    }

    // Strips a leading SxxEyy tag and trailing quality/source markers
    private fun cleanTitle(raw: String): String =
        raw.replace(Regex("""(?i)^S\d+E\d+\s*[-–]?\s*"""), "")
           .replace(Regex("""(?i)\s+(4K|HDR|1080p|720p|HEVC|x265|x264|BluRay|WEB-DL|WEBRip|BDRip)\b.*$"""), "")
           .trim()
}
