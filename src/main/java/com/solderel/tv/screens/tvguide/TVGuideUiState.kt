/*
 * Holds one immutable snapshot of the TV guide screen: the channels, EPG entries keyed by stream
 * id, loading and error flags, and the minute shift that rows subtract from nowMs.
 */
package com.solderel.tv.screens.tvguide

import com.solderel.tv.data.model.Channel
import com.solderel.tv.data.model.PlaylistData

data class TVGuideUiState(
    val isLoadingChannels  : Boolean           = true,
    val channels           : List<Channel>     = emptyList(),
    val epgMap             : Map<String, List<GuideEpgEntry>> = emptyMap(),
    val epgLoadedCount     : Int               = 0,
    val isLoadingEpg       : Boolean           = false,
    val epgStatus          : String            = "",
    val hideNoEpg          : Boolean           = true,
    val error              : String?           = null,
    val epgShiftMinutes    : Int               = 0,
    val nowMs              : Long              = System.currentTimeMillis(),
    val allPlaylists       : List<PlaylistData> = emptyList(),
    val guidePlaylistIndex : Int               = 0,
)
