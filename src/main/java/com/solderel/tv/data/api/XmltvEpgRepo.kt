/*
 * Downloads an XMLTV guide for a server|user pair, streams it through a pull parser and writes
 * programmes and channel aliases into a Room-backed repository, then answers now/next lookups from
 * that store. ensure() fills the store under a mutex, while attach() and isCachedFresh() only
 * check data already on disk. init() must run first, because every storage path returns false or
 * null without an application context. lastKey and initialized are shared state: lookup() always
 * queries the key set last, and isReadyFor() reports true only for that key.
 */
package com.solderel.tv.data.api

import android.content.Context
import com.solderel.tv.data.repo.AppRepos
import java.net.URLEncoder
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

/**
 * XMLTV-EPG als **On-Disk-Lookup** (Room).
 *
 *  - Lookup nach raw channel_id UND normalisiertem Namen
 *  - Streaming in 5000-er-Batches
 *  - Zeitfenster now-1h..+6h
 *  - "resilient ensure": bei OOM/Fehler gilt der Versuch trotzdem als erledigt
 */
object XmltvEpgRepo {

    /**
     * Six hours, which is 21,600,000 ms. It is passed to isFresh() to decide whether stored data
     * for a key is still current.
     */
    private const val TTL_MS = 6 * 60 * 60 * 1000L

    /**
     * Only ensure() takes this lock; attach(), lookup() and isCachedFresh() read and write the
     * shared fields without it.
     */
    private val mutex = Mutex()
    @Volatile private var appContext: Context? = null

    /**
     * Gesetzt nach einem Cache-Hit bzw. ensure()-Versuch; von
     * isReadyFor() ausgewertet.
     */
    @Volatile private var initialized = false
    /**
     * Holds the "server|user" key of the latest attach() or ensure(). While it is still empty,
     * lookup() returns null.
     */
    @Volatile private var lastKey = ""

    /** Diagnose: letzter ensure-Fehler (null = ok / kein Versuch). */
    @Volatile var lastError: String? = null
        private set

    /** Diagnose: kurze Inhaltszusammenfassung oder leer. */
    @Volatile var lastStats: String = ""
        private set

    /**
     * Keeps the application context rather than the passed one, so the object holds no reference
     * to the calling component.
     */
    fun init(context: Context) { appContext = context.applicationContext }

    /** Normalisiert für Match-Tolerance. */
    fun normalize(raw: String): String = raw.lowercase()
        .trim()
        .replace(Regex("[↺►▶◄⟲⟳⇆⇄•·\\[\\]()]+"), " ")
        .replace(Regex("\\b(fhd|uhd|hd|sd|4k|2160p|1080p|720p|hevc|h265|h264|backup|raw|multi)\\b"), " ")
        .replace(Regex("[^a-z0-9\\s+&-]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

    /** Prüft, ob für server|user bereits EPG-Daten bereitstehen. */
    fun isReadyFor(server: String, user: String): Boolean {
        // attach() sets the flag only on a disk hit. ensure() sets it on a cache hit, after a
        // successful parse, and also after an exception or OOM.
        if (!initialized) return false
        val key = "$server|$user"
        return lastKey == key
    }

    /** Schneller Cache-Hit-Check ohne Download. */
    suspend fun isCachedFresh(server: String, user: String): Boolean {
        val ctx = appContext ?: return false
        // Any storage failure counts as "not fresh" instead of propagating.
        return runCatching { AppRepos.epg(ctx).isFresh("$server|$user", TTL_MS) }.getOrDefault(false)
    }

    /**
     * Attach an existierenden Cache. True bei Disk-Hit.
     */
    suspend fun attach(server: String, user: String): Boolean {
        val ctx = appContext ?: return false
        val key = "$server|$user"
        // lastKey is switched even on a miss. initialized is reset here, so a miss reports the key
        // as not ready.
        lastKey = key
        initialized = false
        // If hasAnyData() throws, the result is false and initialized stays false from the line
        // above.
        return runCatching {
            val hit = AppRepos.epg(ctx).hasAnyData(key)
            if (hit) initialized = true
            hit
        }.getOrDefault(false)
    }

    /**
     * XMLTV holen + streamen in Room. Robust gegen OOM.
     */
    suspend fun ensure(server: String, user: String, pass: String): Boolean = mutex.withLock {
        val key = "$server|$user"
        val ctx = appContext ?: run {
            lastError = "no app context (XmltvEpgRepo.init nicht aufgerufen)"
            // This is a non-local return out of the inline withLock block, so the lock is
            // released.
            return false
        }
        val repo = AppRepos.epg(ctx)
        // Diagnostics are reset before each attempt, so an error from an earlier key is never
        // reported for this one.
        lastKey = key
        lastError = null
        lastStats = ""
        try {
            if (repo.isFresh(key, TTL_MS)) {
                initialized = true
                lastStats = "cache-hit programmes=${repo.count(key)}"
                return true
            }
        } catch (e: Throwable) {
            // Cache-Prüfung fehlgeschlagen: neu laden
        }
        return try {
            // HTTP-basiertes Streaming + Parse (OOM-geschützt)
            val url = "${server.trimEnd('/')}/xmltv.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}"
            // The request and the parse both run on the IO dispatcher. use() closes the response
            // even when parsing throws.
            val stats: StreamStats = withContext(Dispatchers.IO) {
                val req = Request.Builder().url(url).build()
                IptvHttpClient.instance.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        lastError = "HTTP ${resp.code}"
                        // A non-2xx status yields success=false, so initialized ends up false and
                        // lastError holds the status code.
                        return@withContext StreamStats(0, 0, 0, false)
                    }
                    // A missing body fails the same way but leaves lastError null.
                    val body = resp.body?.byteStream() ?: return@withContext StreamStats(0, 0, 0, false)
                    parseStreamToRoom(body, key, repo)
                }
            }
            lastStats = "fetched programmes=${stats.programmes} aliases=${stats.aliases} channels=${stats.channels}"
            // initialized follows parse success, but the return value also needs at least one
            // programme. An empty time window therefore leaves the key ready while returning
            // false.
            initialized = stats.success
            stats.success && stats.programmes > 0
        } catch (oom: OutOfMemoryError) {
            lastError = "OOM during XMLTV parse"
            // The key is marked handled even after OOM, so callers see it as ready. The store
            // keeps whatever batches were appended before the failure.
            initialized = true
            false
        } catch (e: CancellationException) {
            // Must come before the generic Exception catch, because CancellationException is an
            // Exception and would otherwise be swallowed as a normal error.
            throw e
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            initialized = true
            false
        }
    }

    /**
     * Counts returned by parseStreamToRoom(). success is false only on the HTTP and empty-body
     * paths in ensure().
     */
    internal data class StreamStats(
        val programmes: Int,
        val aliases: Int,
        val channels: Int,
        val success: Boolean,
    )

    /**
     * This is the batch size at which programme and alias lists are flushed to the repository.
     */
    private const val FLUSH_CHUNK = 5000

    /**
     * Parst XMLTV aus InputStream ohne vollständig im Heap zu halten.
     * Programme im 6h-Fenster (now-1h..+6h) werden in 5000-er-Batches
     * in Room gefeuert, damit der Heap klein bleibt.
     */
    private suspend fun parseStreamToRoom(
        input: java.io.InputStream,
        epgKey: String,
        repo: com.solderel.tv.data.repo.EpgRepository,
    ): StreamStats {
        val now = System.currentTimeMillis()
        // The time window is fixed once per parse. For example, now = 12:00 gives from = 11:00 and
        // until = 18:00.
        val from = now - 60L * 60_000L                     // 1h History
        val until = now + 6L * 60 * 60_000L               // 6h Zukunft
        val progsBatch = ArrayList<com.solderel.tv.data.db.entity.EpgProgrammeEntity>(FLUSH_CHUNK)
        val aliasBatch = ArrayList<com.solderel.tv.data.db.entity.EpgAliasEntity>(FLUSH_CHUNK)
        // This one set covers both raw channel ids and normalized display names. The first alias
        // for a key wins, and later channels with the same id or name add none.
        val aliasKeys = HashSet<String>()     // verhindert Duplikat-Inserts
        var totalProgs = 0
        var totalAliases = 0
        var totalChannels = 0

        // Cache-Reset vor dem Parsen.
        repo.clearAll(epgKey)

        val parser = android.util.Xml.newPullParser()
        parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        // With namespaces off, parser.name is the raw tag name. A null encoding lets the parser
        // detect the charset from the stream.
        parser.setInput(input, null)

        var event = parser.eventType
        val displayText = StringBuilder()
        val titleText = StringBuilder()
        val descText = StringBuilder()
        var inDisplayName = false
        var inTitle = false
        var inDesc = false
        var inChannel = false
        // This is non-null only between <channel> and </channel>, so display-names outside a
        // channel are ignored.
        var currentChannelId: String? = null

        var progStart: String? = null
        var progStop: String? = null
        var progChannel: String? = null
        var progStartMs: Long = 0
        var progStopMs: Long = 0
        var progInWindow = false
        var progTitle: String? = null
        var progDesc: String? = null

        while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            when (event) {
                org.xmlpull.v1.XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        progStart = parser.getAttributeValue(null, "start")
                        progStop = parser.getAttributeValue(null, "stop")
                        progChannel = parser.getAttributeValue(null, "channel")?.trim()
                        // A missing or unparseable time becomes 0.
                        progStartMs = progStart?.let { parseXmltvTime(it) } ?: 0
                        progStopMs = progStop?.let { parseXmltvTime(it) } ?: 0
                        // The overlap test keeps anything that starts before until and ends after
                        // from. With from 11:00 and until 18:00, a 10:30–11:30 programme is kept,
                        // but an 18:00–19:00 one is not. A stop of 0 always fails.
                        progInWindow = progChannel != null && progStartMs < until && progStopMs > from
                        progTitle = null
                        progDesc = null
                    }
                    "title" -> if (progInWindow) {
                        // Title and description text is collected only for programmes inside the
                        // window.
                        titleText.setLength(0)
                        inTitle = true
                    }
                    "desc" -> if (progInWindow) {
                        descText.setLength(0); inDesc = true
                    }
                    "channel" -> {
                        // Registriere <channel id="…"> auch ohne
                        // display-name: die Channel-ID fällt dann als
                        // Alias auf sich selbst zurück.
                        val id = parser.getAttributeValue(null, "id")?.trim()
                        currentChannelId = id
                        // The lowercased id is registered as an alias of itself, so lookups by id
                        // work even for channels without a display-name.
                        val normId = (id ?: "").lowercase().trim()
                        if (normId.isNotEmpty() && aliasKeys.add(normId)) {
                            aliasBatch.add(
                                com.solderel.tv.data.db.entity.EpgAliasEntity(
                                    rowKey = "$epgKey|$normId",
                                    epgKey = epgKey,
                                    aliasKey = normId,
                                    cid = normId,
                                )
                            )
                            totalAliases++
                        }
                        // This counts every <channel> element, including ones without an id or
                        // with a duplicate id.
                        totalChannels++
                        inChannel = true
                    }
                    "display-name" -> if (inChannel) {
                        displayText.setLength(0); inDisplayName = true
                    }
                }
                org.xmlpull.v1.XmlPullParser.TEXT -> when {
                    // Text can arrive in several TEXT events, so it is appended and only trimmed
                    // at the end tag.
                    inDisplayName -> displayText.append(parser.text)
                    inTitle -> titleText.append(parser.text)
                    inDesc -> descText.append(parser.text)
                }
                org.xmlpull.v1.XmlPullParser.END_TAG -> when (parser.name) {
                    "programme" -> {
                        // Programm nur übernehmen, wenn es im Fenster
                        // liegt und Kanal, Zeiten und Titel vorhanden sind.
                        if (progInWindow && progChannel != null && !progTitle.isNullOrEmpty() &&
                            progStart != null && progStop != null
                        ) {
                            // The channel is lowercased but not normalized. Its stored cid must
                            // match the lowercased, trimmed epgId that lookup() passes in.
                            val normCh = progChannel!!.lowercase()
                            progsBatch.add(
                                com.solderel.tv.data.db.entity.EpgProgrammeEntity(
                                    rowKey = "$epgKey|$normCh|$progStartMs",
                                    epgKey = epgKey,
                                    cid = normCh,
                                    startMs = progStartMs,
                                    endMs = progStopMs,
                                    startRaw = progStart!!,
                                    endRaw = progStop!!,
                                    title = progTitle!!,
                                    description = progDesc,
                                )
                            )
                            totalProgs++
                            if (progsBatch.size >= FLUSH_CHUNK) {
                                // A batch is flushed once it reaches FLUSH_CHUNK entries, so at
                                // most that many programmes sit in memory.
                                repo.appendProgrammes(progsBatch)
                                progsBatch.clear()
                            }
                        }
                        // Reset für das nächste Programm
                        progChannel = null; progTitle = null; progDesc = null
                        progStart = null; progStop = null; progInWindow = false
                    }
                    "title" -> {
                        // An all-whitespace title trims to empty, and the programme is then
                        // dropped at </programme>.
                        if (inTitle) progTitle = titleText.toString().trim()
                        inTitle = false
                    }
                    "desc" -> {
                        if (inDesc) {
                            val v = descText.toString().trim()
                            // An empty description is stored as null rather than as an empty
                            // string.
                            progDesc = v.ifEmpty { null }
                        }
                        inDesc = false
                    }
                    "display-name" -> {
                        if (inDisplayName && currentChannelId != null) {
                            val display = displayText.toString().trim()
                            val xmltvId = currentChannelId!!.lowercase().trim()
                            if (display.isNotEmpty() && xmltvId.isNotEmpty()) {
                                // The name goes through normalize(). For example, "HD Sport
                                // [Backup]" is lowercased, its brackets become spaces and "hd" and
                                // "backup" are removed, leaving "sport", which is mapped to the
                                // channel's lowercased id.
                                val norm = normalize(display)
                                if (norm.isNotEmpty() && aliasKeys.add(norm)) {
                                    aliasBatch.add(
                                        com.solderel.tv.data.db.entity.EpgAliasEntity(
                                            rowKey = "$epgKey|$norm",
                                            epgKey = epgKey,
                                            aliasKey = norm,
                                            cid = xmltvId,
                                        )
                                    )
                                    totalAliases++
                                    if (aliasBatch.size >= FLUSH_CHUNK) {
                                        repo.appendAliases(aliasBatch)
                                        aliasBatch.clear()
                                    }
                                }
                            }
                        }
                        // The flag is cleared even when no alias was added, so later text is not
                        // appended to this name.
                        inDisplayName = false
                    }
                    "channel" -> {
                        currentChannelId = null
                        // After this, display-name tags are ignored until the next <channel>.
                        inChannel = false
                    }
                }
            }
            event = parser.next()
        }
        // The remaining partial batches are flushed after the loop.
        if (progsBatch.isNotEmpty()) {
            repo.appendProgrammes(progsBatch)
            progsBatch.clear()
        }
        if (aliasBatch.isNotEmpty()) {
            repo.appendAliases(aliasBatch)
            aliasBatch.clear()
        }
        // This runs only after the whole document was parsed. A parser or repository exception
        // skips it and propagates to ensure().
        repo.finalizeWrite(epgKey, System.currentTimeMillis())
        return StreamStats(totalProgs, totalAliases, totalChannels, true)
    }

    /** Findet das aktuelle/nächste Programm für einen Channel
     * über channel_id bzw. normalize(name).
     */
    suspend fun lookup(channel: com.solderel.tv.data.model.Channel): List<com.solderel.tv.data.model.EpgEntry>? {
        val ctx = appContext ?: return null
        // Lookups always use the key of the latest attach() or ensure(), not the channel's server.
        if (lastKey.isBlank()) return null
        // The id is prepared the same way as stored cids, and the name the same way as stored
        // alias keys. An empty normalized name is passed as null.
        val id = channel.epgId?.lowercase()?.trim()
        val norm = normalize(channel.name).takeIf { it.isNotEmpty() }
        // Any repository failure is reported as null, the same as "no data".
        return runCatching { AppRepos.epg(ctx).nowNext(lastKey, id, norm) }.getOrNull()
    }

    // ---------------------------------------------------------------- //
    // XMLTV-Zeitstempel
    // ---------------------------------------------------------------- //

    private val datePattern = Regex("(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})")
    /**
     * The offset must end the string. With trailing characters after it, no offset is found and
     * the time is read as UTC.
     */
    private val tzPattern = Regex("""([+-])(\d{2})(\d{2})$""")

    /** YYYYMMDDhhmmss [+-]hhmm → Epoch-Millis (UTC). */
    private fun parseXmltvTime(s: String): Long? {
        // If there is no run of 14 digits, the result is null, which the caller turns into 0.
        val m = datePattern.find(s) ?: return null
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.set(
            m.groupValues[1].toInt(),
            m.groupValues[2].toInt() - 1,
            m.groupValues[3].toInt(),
            m.groupValues[4].toInt(),
            m.groupValues[5].toInt(),
            m.groupValues[6].toInt(),
        )
        cal.set(Calendar.MILLISECOND, 0)
        val ms = cal.timeInMillis
        val zone = tzPattern.find(s)
        return if (zone != null) {
            // The offset is subtracted to get UTC. For example, a local 12:00 with +0100 gives
            // 12:00 − 1h = 11:00 UTC, and −0030 gives 12:30 UTC.
            val sign = if (zone.groupValues[1] == "+") -1 else 1
            val off = zone.groupValues[2].toInt() * 3_600_000L + zone.groupValues[3].toInt() * 60_000L
            ms + sign * off
        } else {
            ms
        }
    }
}
