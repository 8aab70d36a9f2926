/*
 * Calls the view model's profile reload on every profile-changed event while collection lasts.
 */
package com.solderel.tv.screens.series

import com.solderel.tv.data.storage.ProfileEvents

class ProfileChangeObserver(private val viewModel: SeriesViewModel) {
    suspend fun observe() {
        ProfileEvents.profileChanged.collect { viewModel.reloadForProfile() }
    }
}
