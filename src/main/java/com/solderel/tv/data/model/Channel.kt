/*
 * One playable channel with an id, name and stream URL; logo, group, EPG id, row key and playlist
 * key are optional and default to null.
 */
package com.solderel.tv.data.model

data class Channel(
    val id: String,
    val name: String,
    val url: String,
    val logo: String? = null,
    val group: String? = null,
    val epgId: String? = null,
    val rowKey: String? = null,
    val playlistKey: String? = null
)
