/*
 * Exposes the view model's active live TV key lookup as a suspend call.
 */
package com.solderel.tv.screens.livetv

internal class ActiveLiveTvKeys(private val model: LiveTVViewModel) {
    suspend operator fun invoke(): List<String> = model.allActiveLiveTvKeys()
}
