/*
 * Builds repositories on request: each call gets the database from KenanDatabase.get with the
 * given context and wraps one of its DAOs, so every call returns a new repository object.
 */
package com.solderel.tv.data.repo

import android.content.Context

import com.solderel.tv.data.db.KenanDatabase

object AppRepos {
    fun movies(context: Context): MoviesRepository {
        val db = KenanDatabase.get(context)
        return MoviesRepository(db.moviesDao())
    }
    fun series(context: Context): SeriesRepository {
        val db = KenanDatabase.get(context)
        return SeriesRepository(db.seriesDao())
    }
    fun channels(context: Context): ChannelsRepository {
        val db = KenanDatabase.get(context)
        return ChannelsRepository(db.channelsDao())
    }
    fun epg(context: Context): EpgRepository {
        val db = KenanDatabase.get(context)
        return EpgRepository(db.epgDao())
    }
}
