/*
 * Keeps a player device linked to its server on one background daemon thread. With no stored key
 * the loop pairs; with a key it syncs about once a minute. A sync fetches and saves the playlist,
 * downloads missing videos, deletes unlisted files, sends queued reports and the play log, then
 * fetches a newer APK. Other threads read the volatile fields and call nowShowing, fileOf and
 * unpair. Because unpair and the playlist save lock on the same object, an answer for a key
 * removed mid-request is dropped.
 */
package com.gartetor.player

import android.content.Context
import android.content.SharedPreferences
import android.os.StatFs
import android.util.Log
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Связь с сервером, привязка, загрузка роликов и обновлений — в отдельном потоке.
 *  Окно берёт готовое. */
class Engine(private val context: Context) {

    /**
     * Starting carries an error text, which is empty when there is none; Pairing carries the code
     * to show on screen; Playing is set as soon as a key exists, even before first contact.
     */
    sealed class Mode {
        data class Starting(val error: String) : Mode()
        data class Pairing(val code: String) : Mode()
        object Playing : Mode()
    }

    val version = "android-8"
    val plays = PlayLog(File(context.filesDir, "plays.json"))
    private val prefs = context.getSharedPreferences("player", Context.MODE_PRIVATE)
    /**
     * A saved "server" preference overrides the build-time URL; it is read only here, so a later
     * change takes effect only in a new Engine.
     */
    private val net = Net(prefs.getString("server", null) ?: BuildConfig.SERVER_URL, version)
    private val videoDir = File(context.filesDir, "videos").apply { mkdirs() }
    private val playlistFile = File(context.filesDir, "playlist.json")
    private val reports = mutableListOf<JSONObject>()

    private var thread: Thread? = null
    /**
     * Set from another thread by stop(); the loop checks it on every pass.
     */
    @Volatile private var stopped = false

    /**
     * These fields are written on the engine thread and read elsewhere without locks, so they are
     * volatile.
     */
    @Volatile var mode: Mode = Mode.Starting("")
        private set
    @Volatile var playlist: Playlist? = null
        private set
    @Volatile var lastContact = 0L
        private set
    @Volatile var problem: String = ""
        private set

    /**
     * Read from preferences on every access, so a key removed by unpair() is seen on the loop's
     * next pass.
     */
    private val key: String?
        get() = prefs.getString("key", null)

    /** Зовётся, когда APK обновления скачан и готов к установке. */
    var onUpdateReady: ((File) -> Unit)? = null

    /** Ставится после успешной привязки. */
    @Volatile var justPaired = false

    fun start() {
        // A second call does nothing, and because thread stays non-null after stop(), the engine
        // cannot be restarted.
        if (thread != null) return
        // The last saved playlist is loaded before the thread starts, so videos already on disk
        // can play without the network.
        playlist = loadSaved()
        mode = if (key != null) Mode.Playing else Mode.Starting("")
        thread = Thread({ loop() }, "engine").also { it.isDaemon = true; it.start() }
    }

    fun stop() {
        stopped = true
        thread?.interrupt()
    }

    /** Забыть ключ: на телевизоре снова откроется код привязки. */
    @Synchronized fun unpair() {
        // apply() changes the in-memory preferences at once, so the key getter returns null right
        // away.
        prefs.edit().remove("key").remove("screen").apply()
        playlist = null
        playlistFile.delete()
        mode = Mode.Starting("")
        // Из чужого потока будим движок, чтобы он сразу перешёл к привязке.
        if (Thread.currentThread() != thread) thread?.interrupt()
    }

    /**
     * Uses the playlist's screen name when it is non-empty, otherwise the name stored at pairing
     * or sync, otherwise "".
     */
    val screenName: String get() = playlist?.screen?.takeIf { it.isNotEmpty() } ?: prefs.getString("screen", "") ?: ""

    /** Файл ролика на диске или null, если до него ещё не дошло. */
    fun fileOf(item: Item): File? = File(videoDir, item.fileName).takeIf { it.exists() }

    /** Что идёт в эту минуту: расписание уже учтено, недокачанное пропущено. */
    fun nowShowing(): List<Pair<Item, File>> {
        val p = playlist ?: return emptyList()
        val now = Calendar.getInstance()
        if (p.offAt(now)) return emptyList()
        // For example, three items active now with one not yet downloaded gives two pairs.
        return p.items.filter { it.activeAt(now) }.mapNotNull { item -> fileOf(item)?.let { item to it } }
    }

    /** Сейчас по расписанию перерыв. */
    fun isOff(): Boolean = playlist?.offAt(Calendar.getInstance()) ?: false

    fun downloadedCount(): Int = playlist?.items?.count { fileOf(it) != null } ?: 0

    fun freeBytes(): Long = try {
        val stat = StatFs(context.filesDir.path)
        // Returns -1 if StatFs fails; download() then treats space as unknown and still tries.
        stat.availableBlocksLong * stat.blockSizeLong
    } catch (e: Exception) {
        -1L
    }

    /** Копит сообщения для сервера: подряд одинаковые не повторяет, хранит не больше 100.
     *  Уходят на сервер при связи. */
    fun report(text: String) {
        Log.w(TAG, text)
        synchronized(reports) {
            // Compared only with the last entry: A, A keeps one A, but A, B, A keeps all three.
            if (reports.lastOrNull()?.optString("text") == text) return
            reports.add(JSONObject().put("time", utcNow()).put("text", text))
            // Beyond 100 entries the oldest are dropped first.
            while (reports.size > 100) reports.removeAt(0)
        }
    }

    private fun loop() {
        while (!stopped) try {
            if (key == null) pair() else syncOnce()
        } catch (_: InterruptedException) {
            // сброс привязки будит нас, чтобы сразу перейти к коду, а не ждать конца паузы
        }
    }

    private fun pair() {
        val started = try {
            JSONObject(net.post("/api/pair", null, "{}"))
        } catch (e: Exception) {
            mode = Mode.Starting(problemText(e))
            // Returning lets the loop start a fresh pairing request after the pause.
            Thread.sleep(10_000); return
        }
        val code = started.getString("code")
        val token = started.getString("token")
        mode = Mode.Pairing(code)
        // Polls until the server answers done or expired; on expired the loop requests a new code.
        while (!stopped) {
            // спрашиваем сервер о привязке раз в три секунды
            Thread.sleep(3_000)
            val result = try {
                JSONObject(net.get("/api/pair/$token"))
            } catch (e: Exception) {
                // Network errors while polling are ignored and the same code stays on screen.
                continue
            }
            when (result.optString("status")) {
                "done" -> {
                    // With the key stored, the loop's next pass calls syncOnce instead of pair.
                    prefs.edit().putString("key", result.getString("key"))
                        .putString("screen", result.optString("screen")).apply()
                    justPaired = true
                    mode = Mode.Playing
                    return
                }
                "expired" -> return
            }
        }
    }

    private fun syncOnce() {
        val k = key ?: return
        try {
            val body = net.get("/api/player/playlist", k)
            val fresh = Playlist.parse(body)
            // The body is saved only after it parsed, so a bad response never replaces the last
            // good playlist on disk; an answer for a key unpaired meanwhile is dropped.
            synchronized(this) {
                if (key != k) return
                playlistFile.writeText(body)
                playlist = fresh
            }
            // Updated only after a playlist parsed and was saved.
            lastContact = System.currentTimeMillis()
            prefs.edit().putString("screen", fresh.screen).apply()
            problem = ""

            // cleanUp runs after downloads and against the fresh list, and reports go out after
            // downloads so this pass's download failures are sent now.
            download(fresh, k)
            cleanUp(fresh)
            sendReports(k)
            sendPlays(k)
            checkUpdate(fresh, k)
        } catch (e: HttpError) {
            // Сервер больше не принимает ключ — сразу уходим на новую привязку.
            if (e.status == 401) {
                Log.w(TAG, "key refused, pairing again")
                // Runs on the engine thread, so unpair() does not interrupt; the return skips the
                // minute's sleep.
                unpair()
                return
            }
            problem = problemText(e)
        } catch (e: InterruptedException) {
            // Rethrown so loop() catches it and skips the sleep.
            throw e
        } catch (e: Exception) {
            problem = problemText(e)
        }
        // Reached after success and after ordinary errors; unpair() from another thread cuts it
        // short.
        Thread.sleep(60_000)
    }

    private fun download(p: Playlist, k: String) {
        for (item in p.items) {
            if (fileOf(item) != null) continue
            val free = freeBytes()
            // Needs the item size plus 200 MB. For a 50 MB item with 240 MB free, 240 MB falls
            // below 250 MB and the item is skipped; a -1 result is outside the range, so the
            // download is attempted.
            if (free in 0 until (item.size + 200L * 1024 * 1024)) {
                report("на телевизоре мало места: не помещается «${item.title}»")
                continue
            }
            try {
                net.download(item.url, k, File(videoDir, item.fileName), item.sha256)
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                // одна не докачалась — без неё остальные стоять не должны
                report("не удалось скачать «${item.title}»: ${e.message}")
            }
        }
    }

    private fun cleanUp(p: Playlist) {
        // Files are matched by name only.
        val keep = p.items.map { it.fileName }.toSet()
        // файлы, которых нет в плейлисте, ничего не покажут, зато занимают место
        videoDir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
    }

    private fun sendReports(k: String) {
        // Taken and cleared under the lock, so reports added during the post wait for the next
        // batch.
        val batch = synchronized(reports) { reports.toList().also { reports.clear() } }
        if (batch.isEmpty()) return
        try {
            net.post("/api/player/events", k,
                JSONObject().put("events", JSONArray(batch)).toString())
        } catch (e: Exception) {
            // On failure the batch goes back in front of any newer reports, keeping their order;
            // this path does not apply the 100-entry limit.
            synchronized(reports) { reports.addAll(0, batch) }
        }
    }

    private fun sendPlays(k: String) {
        val batch = plays.report()
        if (batch.getJSONArray("plays").length() == 0 && batch.getJSONArray("minutes").length() == 0) return
        try {
            net.post("/api/player/plays", k, batch.toString())
            // Entries are forgotten only after the server accepted them.
            plays.forget(batch)
        } catch (e: InterruptedException) {
            throw e
        } catch (e: Exception) {
            // не забываем: уйдут при следующей связи
            Log.w(TAG, "plays not sent: ${e.message}")
        }
    }

    private fun checkUpdate(p: Playlist, k: String) {
        val release = p.release ?: return
        if (!release.updateNow || release.version == version) return
        // For example, "android-9" gives 9; a suffix that is not a number stops the check.
        val versionCode = release.version.removePrefix("android-").toIntOrNull() ?: return
        if (versionCode <= BuildConfig.VERSION_CODE) return
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // The version code in the name means an existing file is a finished earlier download of
        // this version.
        val apk = File(dir, "fazo-led-$versionCode.apk")
        if (!apk.exists()) {
            // Older APKs are deleted before a new one is fetched.
            dir.listFiles()?.forEach { it.delete() }
            try {
                net.download(release.url, k, apk, release.sha256)
            } catch (e: InterruptedException) {
                throw e
            } catch (e: Exception) {
                report("не удалось скачать обновление: ${e.message}")
                return
            }
        }
        // Invoked on every sync while a newer release is offered, including when the APK was
        // already on disk.
        onUpdateReady?.invoke(apk)
    }

    private fun loadSaved(): Playlist? = try {
        // A missing or unparsable file gives null, so the engine starts with no playlist.
        if (playlistFile.exists()) Playlist.parse(playlistFile.readText()) else null
    } catch (_: Exception) {
        null
    }

    private fun problemText(e: Exception): String = when (e) {
        is HttpError -> e.message ?: "ошибка сервера"
        is UnknownHostException, is ConnectException, is SocketTimeoutException ->
            "нет связи с сервером, проверьте интернет"
        else -> e.message ?: e.toString()
    }

    companion object {
        const val TAG = "GarteTor"

        /** Текущее время в UTC в формате ISO 8601. */
        fun utcNow(): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date())
    }
}
