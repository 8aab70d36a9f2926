/*
 * Suspends while collecting the total-count flow into a DbAllChannelsTotalCollector.
 */
package com.solderel.tv.screens.livetv

internal suspend fun LiveTVViewModel.observeDbAllChannelsTotal() {
    dbAllChannelsTotalFlow.collect(DbAllChannelsTotalCollector(this))
}
