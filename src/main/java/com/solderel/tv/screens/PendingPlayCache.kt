package com.solderel.tv.screens

/**
 * Process-wide volatile cache of the most recent playable result; holds at most one
 * of channel, movie or series at a time.
 */
object PendingPlayCache {
    @Volatile var channel: ChatResult? = null
    @Volatile var movie:   ChatResult? = null
    @Volatile var series:  ChatResult? = null

    fun pushChannel(r: ChatResult) { channel = r; movie = null; series = null }
    fun pushMovie(r:   ChatResult) { channel = null; movie = r; series = null }
    fun pushSeries(r:  ChatResult) { channel = null; movie = null; series = r }
    fun clear()                    { channel = null; movie = null; series = null }
}
