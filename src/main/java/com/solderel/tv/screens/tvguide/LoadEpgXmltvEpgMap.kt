/*
 * Passes the URL, channel id map and time window unchanged to the model's XMLTV loader.
 */
package com.solderel.tv.screens.tvguide

suspend fun loadEpgXmltvEpgMap(
    model: TVGuideViewModel,
    url: String,
    channelIdMap: Map<String, String>,
    epgWindowStartMs: Long,
    epgWindowEndMs: Long,
): Map<String, List<GuideEpgEntry>> = model.loadXmltvEpg(url, channelIdMap, epgWindowStartMs, epgWindowEndMs)
