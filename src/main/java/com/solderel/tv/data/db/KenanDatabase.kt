/*
 * Room database with six cached-entity tables, exposed through four DAOs. get() returns one
 * instance per process. A version change drops the tables instead of migrating them. playlistKey
 * turns a playlist's source into a key string.
 */
package com.solderel.tv.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solderel.tv.data.db.dao.ChannelsDao
import com.solderel.tv.data.db.dao.EpgDao
import com.solderel.tv.data.db.dao.MoviesDao
import com.solderel.tv.data.db.dao.SeriesDao
import com.solderel.tv.data.db.entity.ChannelEntity
import com.solderel.tv.data.db.entity.EpgAliasEntity
import com.solderel.tv.data.db.entity.EpgMetaEntity
import com.solderel.tv.data.db.entity.EpgProgrammeEntity
import com.solderel.tv.data.db.entity.MovieEntity
import com.solderel.tv.data.db.entity.SeriesEntity

/**
 * Singleton Room database.
 *
 *   - WAL journaling: reads are not blocked by concurrent writes.
 *   - Destructive fallback on migration: the cached data can be fetched again.
 */
@Database(
    entities = [
        ChannelEntity::class,
        MovieEntity::class,
        SeriesEntity::class,
        EpgProgrammeEntity::class,
        EpgAliasEntity::class,
        EpgMetaEntity::class,
    ],
    version = 2,
    exportSchema = false
)
abstract class KenanDatabase : RoomDatabase() {
    abstract fun channelsDao(): ChannelsDao
    abstract fun moviesDao(): MoviesDao
    abstract fun seriesDao(): SeriesDao
    abstract fun epgDao(): EpgDao

    companion object {
        private const val DB_NAME = "kenan_iptv.db"

        @Volatile private var INSTANCE: KenanDatabase? = null

        /** Playlist identity: stable across app reinstalls for the same source. */
        fun playlistKey(type: String?, server: String?, user: String?, url: String?): String = when {
            type == "xtream" && !server.isNullOrBlank() && !user.isNullOrBlank() ->
                "x_${server.trimEnd('/').lowercase()}_${user.lowercase()}"
            // The key comes from String.hashCode, so URLs that differ only in case give different
            // keys.
            !url.isNullOrBlank() -> "m_${url.hashCode()}"
            else -> "default"
        }

        /**
         * The fast path returns the existing instance without taking the lock.
         */
        fun get(context: Context): KenanDatabase = INSTANCE ?: synchronized(this) {
            // Checking again inside the lock means two racing callers build only one database.
            // applicationContext keeps the singleton from holding on to an Activity.
            INSTANCE ?: Room.databaseBuilder(
                context.applicationContext,
                KenanDatabase::class.java,
                DB_NAME
            )
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
        }
    }
}
