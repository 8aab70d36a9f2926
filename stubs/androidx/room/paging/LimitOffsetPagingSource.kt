// Stand-in for androidx.room:room-paging (not served by the registry here): the PagingSource that
// Room's generated DAO code builds for queries returning PagingSource. Pages are read with
// LIMIT/OFFSET over the DAO's query; a write to one of its tables invalidates the source.
package androidx.room.paging

import android.database.Cursor
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class LimitOffsetPagingSource<Value : Any>(
    private val sourceQuery: RoomSQLiteQuery,
    private val db: RoomDatabase,
    vararg tables: String,
) : PagingSource<Int, Value>() {

    private val observing = AtomicBoolean(false)
    private val observer = object : InvalidationTracker.Observer(tables) {
        override fun onInvalidated(tables: Set<String>) = invalidate()
    }

    override val jumpingSupported: Boolean get() = true

    protected abstract fun convertRows(cursor: Cursor): List<Value>

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, Value> = withContext(Dispatchers.IO) {
        if (observing.compareAndSet(false, true)) db.invalidationTracker.addWeakObserver(observer)
        db.runInTransaction<LoadResult<Int, Value>> {
            val count = query("SELECT COUNT(*) FROM ( ${sourceQuery.sql} )") { if (it.moveToFirst()) it.getInt(0) else 0 }
            val key = params.key ?: 0
            val (offset, limit) = when (params) {
                is LoadParams.Prepend -> maxOf(0, key - params.loadSize) to minOf(key, params.loadSize)
                is LoadParams.Append -> key to params.loadSize
                // A refresh past the end shows the last page.
                is LoadParams.Refresh -> (if (key >= count) maxOf(0, count - params.loadSize) else key) to params.loadSize
            }
            val rows = query("SELECT * FROM ( ${sourceQuery.sql} ) LIMIT $limit OFFSET $offset") { convertRows(it) }
            val end = offset + rows.size
            LoadResult.Page(
                data = rows,
                prevKey = if (offset <= 0 || rows.isEmpty()) null else offset,
                nextKey = if (rows.isEmpty() || end >= count) null else end,
                itemsBefore = offset,
                itemsAfter = maxOf(0, count - end),
            )
        }
    }

    override fun getRefreshKey(state: PagingState<Int, Value>): Int? =
        state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }

    /** Runs [sql] with the source query's arguments; the cursor is closed after [read]. */
    private fun <T> query(sql: String, read: (Cursor) -> T): T {
        val q = RoomSQLiteQuery.acquire(sql, sourceQuery.argCount).apply { copyArgumentsFrom(sourceQuery) }
        try {
            return db.query(q).use(read)
        } finally {
            q.release()
        }
    }
}
