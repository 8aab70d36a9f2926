/*
 * Runs as a WorkManager coroutine job that refreshes XMLTV guide data for the saved playlist. It
 * takes the server, user and password from the stored playlist, or from a parsed get.php URL if
 * any is missing, and passes them to XmltvEpgRepo.ensure. No playlist or no usable credentials
 * counts as success; a false result or any thrown error asks for a retry.
 */
package com.solderel.tv.data.work

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.solderel.tv.data.api.XmltvEpgRepo
import com.solderel.tv.data.storage.AppPreferences
import com.solderel.tv.lib.ParentalControl

/**
 * EPG-Refresh-Worker.
 *
 * Reihenfolge in doWork():
 *   1. AppPreferences holen → Playlist-URL + Xtream-Creds
 *   2. Falls keine Creds und URL `get.php` enthält, parsen via
 *      `ParentalControl.parseXtreamFromUrl`
 *   3. Falls weiterhin kein Xtream: übersprungen
 *   4. XmltvEpgRepo.ensure(server, user, pass)
 *
 * Jeder Lauf wird in `Log.i(TAG, ...)` geloggt; bei Fehler NICHT crashen,
 * sondern Result.retry() zurückgeben.
 */
class EpgRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        try {
            // The repository is initialised with the application context on each run, before
            // ensure, lastStats or lastError are used below.
            XmltvEpgRepo.init(applicationContext)
            val prefs = AppPreferences(applicationContext)
            val cfg = prefs.getPlaylist()
                ?: return Result.success() // kein Playlist gespeichert -> nichts zu tun.

            var host = cfg.xtreamServer
            var user = cfg.xtreamUsername
            var pass = cfg.xtreamPassword
            // One blank field is enough to try the URL instead, e.g. a stored server and user with
            // an empty password still trigger the fallback.
            if (host.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) {
                if (cfg.url?.contains("get.php") == true) {
                    // The URL cannot be null here because the contains check above returned true;
                    // if the parser returns null, the stored values stay as they were.
                    ParentalControl.parseXtreamFromUrl(cfg.url!!)?.let { triple ->
                        host = triple.first
                        user = triple.second
                        pass = triple.third
                    }
                }
            }

            // This is checked again because the URL may not match, the parser may return null, or
            // it may yield blank parts. Skipping counts as success, so no retry is scheduled.
            if (host.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) {
                Log.i(TAG, "no xtream credentials, skip EPG refresh")
                return Result.success()
            }

            // The password is left out of this log line.
            Log.i(TAG, "EPG refresh START server=$host user=$user")
            // The non-null assertions are needed because these vars are reassigned inside the let
            // lambda, which stops Kotlin from smart-casting them even after the blank check.
            val ok = XmltvEpgRepo.ensure(host!!, user!!, pass!!)
            Log.i(TAG, "EPG refresh DONE ok=$ok stats=${XmltvEpgRepo.lastStats} err=${XmltvEpgRepo.lastError}")
            return if (ok) Result.success() else Result.retry()
        } catch (e: Throwable) {
            Log.w(TAG, "EPG refresh failed: ${e.message}", e)
            return Result.retry()
        }
    }

    companion object {
        const val TAG = "EpgRefreshWorker"
        const val UNIQUE_ONE_SHOT  = "epg_refresh_one_shot"
        const val UNIQUE_PERIODIC  = "epg_refresh_periodic"
    }
}
