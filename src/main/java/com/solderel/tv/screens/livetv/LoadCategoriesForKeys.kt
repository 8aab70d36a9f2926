/*
 * Loads category counts: merged across all active keys when there are several, otherwise for key
 * alone.
 */
package com.solderel.tv.screens.livetv

import android.app.Application
import com.solderel.tv.data.db.dao.CategoryCount
import com.solderel.tv.data.repo.AppRepos

suspend fun loadCategoriesForKeys(viewModel: LiveTVViewModel, activeKeys: List<String>, key: String): List<CategoryCount> {
    // An empty activeKeys list also takes the single-key branch.
    return if (activeKeys.size > 1)
        AppRepos.channels(viewModel.getApplication<Application>()).categoriesMerged(activeKeys)
    else
        AppRepos.channels(viewModel.getApplication<Application>()).categories(key)
}
