/*
 * Counts channels across the given playlist keys using the channel repository's merged count.
 */
package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.repo.AppRepos

suspend fun countActiveChannels(viewModel: LiveTVViewModel, activeKeys: List<String>): Int {
    return AppRepos.channels(viewModel.getApplication<Application>()).countMerged(activeKeys)
}
