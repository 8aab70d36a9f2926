package com.solderel.tv.data.repo

import androidx.paging.PagingData
import androidx.paging.map

import com.solderel.tv.data.db.entity.MovieEntity
import com.solderel.tv.screens.movies.Movie

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Maps every page of database entities to UI movie models.
private fun Flow<PagingData<MovieEntity>>.mapPaging(): Flow<PagingData<Movie>> = flow {
    // Inside the flow builder, plain this is the collector, so the label is needed to collect the
    // source paging flow.
    this@mapPaging.collect { data ->
        emit(data.map { entity -> entity.toMovie() })
    }
}

/**
 * A null category becomes an empty string; the other fields pass through unchanged.
 */
private fun MovieEntity.toMovie(): Movie =
    Movie(
        id = movieId,
        name = name,
        url = url,
        posterUrl = poster,
        year = year,
        rating = rating,
        category = category ?: "",
        description = description,
        cast = cast,
        director = director,
        genre = genre,
        durationText = duration,
        containerExtension = containerExtension,
        vodId = vodId,
        playlistSource = playlistKey
    )
