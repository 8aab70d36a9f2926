/*
 * Fetches posters for up to ten results at once, mapping each result id to its URL and dropping
 * null fetches.
 */
package com.solderel.tv.screens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.sendMessageUpdates(toEnrich: List<ChatResult>): Map<String, String> =
    toEnrich.take(10).map { it ->
        async { fetchTMDBPoster(it.name, it.type)?.let { url -> it.id to url } }
    }.awaitAll().filterNotNull().toMap()
