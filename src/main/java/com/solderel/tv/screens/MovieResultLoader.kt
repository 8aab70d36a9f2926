package com.solderel.tv.screens

import com.solderel.tv.data.api.XtreamApi
import com.solderel.tv.data.model.PlaylistData
import com.solderel.tv.lib.I18n
import com.solderel.tv.screens.movies.Movie
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * يحوّل خلاصة الأفلام الخام إلى قائمة عروض [Movie]. عند فشل الشبكة يضع علم
 * [moviesNetFailed] ويعيد null. حالة الأفلام الفارغة ليست خطأ: إعادة قائمة
 * فارغة سليمة. التصنيفات تُجلب بالتوازي ولا يُسقط تعطّلها الأفلام.
 */
private class MovieResultLoader(
    private val moviesNetFailed: Ref.BooleanRef,
    private val xtream: PlaylistData,
    private val api: XtreamApi,
) {
    suspend fun run(scope: CoroutineScope): List<Movie>? {
        // Both requests start before either await, so they run at the same time; a category
        // failure becomes an empty list.
        val catDef = scope.async {
            runCatching { api.getMovieCategories() }.getOrDefault(emptyList())
        }
        val streamDef = scope.async {
            runCatching { api.getMovies() }.getOrNull()
        }
        val cats = catDef.await()
        val xmovies = streamDef.await()
        // فشل جلب الأفلام وحده يرفع العلم؛ القائمة الفارغة ليست خطأ.
        if (xmovies == null) {
            moviesNetFailed.element = true
            return null
        }
        // For duplicate category IDs, associate keeps the last name.
        val catMap = cats.associate { it.categoryId to it.categoryName }
        // Trailing slashes are trimmed so joining with "/movie" does not double the slash.
        val xBase = xtream.xtreamServer?.trimEnd('/') ?: ""
        val xUser = xtream.xtreamUsername ?: ""
        val xPass = xtream.xtreamPassword ?: ""
        return xmovies.mapNotNull { xm ->
            val name = xm.name.ifBlank { return@mapNotNull null }
            // A missing or blank extension defaults to mkv, e.g. stream 42 gives ".../42.mkv".
            val ext = xm.containerExtension?.ifBlank { null } ?: "mkv"
            // Ratings "0" and "0.0" become null; unknown category IDs get the localized fallback
            // label.
            Movie(
                id = xm.streamId.toString(),
                name = name,
                url = "$xBase/movie/$xUser/$xPass/${xm.streamId}.$ext",
                logoUrl = xm.streamIcon?.takeIf { it.isNotBlank() },
                rating = xm.rating?.takeIf { it != "0" && it != "0.0" },
                containerExtension = xm.containerExtension,
                streamId = xm.streamId.toString(),
                category = catMap[xm.categoryId] ?: I18n.t("loading.categoryOther"),
            )
        }
    }
}
