package com.solderel.tv.screens.livetv

private suspend fun LiveTVViewModel.observeDbAllChannelsTotal() {
    // Suspends for as long as the flow keeps emitting.
    dbAllChannelsTotalFlow.collect(DbAllChannelsTotalCollector(this))
}
