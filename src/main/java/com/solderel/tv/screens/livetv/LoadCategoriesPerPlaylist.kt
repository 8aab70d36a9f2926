/*
 * Asks the channel repository for category counts per playlist for the given active keys.
 */
package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.db.dao.CategoryCountWithSource
import com.solderel.tv.data.repo.AppRepos

suspend fun loadCategoriesPerPlaylist(viewModel: LiveTVViewModel, activeKeys: List<String>): List<CategoryCountWithSource> {
    return AppRepos.channels(viewModel.getApplication<Application>()).categoriesPerPlaylist(activeKeys)
}
