// Stand-in for the signage admin server, for the tests and the start command only; it is not the
// real server. It runs in-process on the JDK's HttpServer at 127.0.0.1, keeps codes, screens,
// playlists, events and play counts in memory, and serves the files of its media folder.
package com.gartetor.player.stub

import com.gartetor.player.hex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Сервер администратора: привязка по коду, плейлисты из файлов папки [media], приём отчётов.
 *  Код живёт [codeLifetimeMs]; порт 0 — любой свободный. */
class AdminServer(private val media: File, port: Int = 0, private val codeLifetimeMs: Long = 600_000) {

    private class Code(val code: String, val born: Long) {
        @Volatile var key: String? = null
        @Volatile var screen = ""
    }

    private val random = SecureRandom()
    private val codes = ConcurrentHashMap<String, Code>() // token -> code
    private val screens = ConcurrentHashMap<String, String>() // key -> screen
    private val playlists = ConcurrentHashMap<String, JSONObject>() // screen -> what the player gets
    private val ids = ConcurrentHashMap<String, Long>() // media file -> item id
    private val received = ConcurrentHashMap<String, MutableList<JSONObject>>() // "kind:screen"

    /** Пока true, события и счётчики показов отклоняются с 503. */
    @Volatile var refuseReports = false

    /** Если задан, ответ с плейлистом дважды ждёт у этого барьера: пришёл запрос — отпустить. */
    @Volatile var playlistHold: CyclicBarrier? = null

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                reply(ex, 400, JSONObject().put("error", e.toString()))
            }
        }
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    fun stop() = http.stop(0)

    /** Привязать экран с именем [screen] по коду; false, если такого живого кода нет. */
    fun confirm(code: String, screen: String): Boolean {
        val c = codes.values.firstOrNull { it.code == code && it.key == null && !expired(it) } ?: return false
        val key = newToken()
        screens[key] = screen
        c.screen = screen
        c.key = key
        return true
    }

    /** Плейлист экрана: videos[] с file (из папки media), title, seconds, days, from, to,
     *  start_date, end_date; off_from, off_to, stopped; player с file, version, update_now. */
    fun setPlaylist(spec: JSONObject) {
        val screen = spec.getString("screen")
        val out = JSONObject().put("screen", screen)
        for (k in listOf("off_from", "off_to", "stopped")) if (spec.has(k)) out.put(k, spec.get(k))
        val videos = JSONArray()
        val given = spec.optJSONArray("videos") ?: JSONArray()
        for (i in 0 until given.length()) {
            val v = given.getJSONObject(i)
            val file = v.getString("file")
            val item = describe(file).put("id", ids.getOrPut(file) { ids.size + 1L }).put("title", file)
            for (k in listOf("title", "seconds", "days", "from", "to", "start_date", "end_date")) {
                if (v.has(k)) item.put(k, v.get(k))
            }
            videos.put(item)
        }
        out.put("videos", videos)
        spec.optJSONObject("player")?.let {
            out.put("player", describe(it.getString("file")).put("version", it.getString("version"))
                .put("update_now", it.optBoolean("update_now")))
        }
        playlists[screen] = out
    }

    /** Отозвать ключи экрана: дальше плеер получает 401. */
    fun revoke(screen: String) = screens.values.removeIf { it == screen }

    /** Принятое от экрана: kind — events (по событию) или plays (по отчёту). */
    fun received(kind: String, screen: String): List<JSONObject> =
        received[kind + ":" + screen]?.let { synchronized(it) { it.toList() } } ?: emptyList()

    private fun expired(c: Code) = System.currentTimeMillis() - c.born > codeLifetimeMs

    private fun newToken() = hex(ByteArray(16).also { random.nextBytes(it) })

    // The hash and size are taken from the file when the playlist is set, as on an upload.
    private fun describe(name: String): JSONObject {
        val f = File(media, name)
        val bytes = f.readBytes()
        return JSONObject().put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)))
            .put("size", bytes.size.toLong()).put("ext", "." + f.extension)
            .put("url", "/media/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val screen = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { screens[it] }
        when {
            post && path == "/api/pair" -> {
                val token = newToken()
                codes[token] = Code("%06d".format(random.nextInt(1_000_000)), System.currentTimeMillis())
                reply(ex, 200, JSONObject().put("code", codes[token]!!.code).put("token", token))
            }
            path.startsWith("/api/pair/") -> {
                val token = path.removePrefix("/api/pair/")
                val c = codes[token]
                val key = c?.key
                reply(ex, 200, when {
                    c == null || key == null && expired(c) -> JSONObject().put("status", "expired")
                    key == null -> JSONObject().put("status", "waiting")
                    else -> JSONObject().put("status", "done").put("key", key).put("screen", c.screen)
                })
                if (c != null && (key != null || expired(c))) codes.remove(token)
            }
            path.startsWith("/api/player/") || path.startsWith("/media/") -> when {
                screen == null -> reply(ex, 401, JSONObject().put("error", "unknown key"))
                path == "/api/player/playlist" -> {
                    playlistHold?.let { it.await(); it.await() }
                    reply(ex, 200, playlists[screen] ?: JSONObject().put("screen", screen))
                }
                path.startsWith("/media/") -> {
                    val bytes = File(media, File(path.removePrefix("/media/")).name).readBytes()
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
                post && refuseReports -> reply(ex, 503, JSONObject().put("error", "reports refused"))
                post && (path == "/api/player/events" || path == "/api/player/plays") -> {
                    val kind = path.substringAfterLast('/')
                    val list = received.getOrPut("$kind:$screen") { mutableListOf() }
                    val o = JSONObject(body)
                    synchronized(list) {
                        if (kind == "plays") list.add(o)
                        else o.getJSONArray("events").let { a -> for (i in 0 until a.length()) list.add(a.getJSONObject(i)) }
                    }
                    reply(ex, 200, JSONObject().put("ok", true))
                }
                else -> reply(ex, 404, JSONObject().put("error", "not found"))
            }
            post && path == "/admin/confirm" -> JSONObject(body).let {
                val ok = confirm(it.getString("code"), it.getString("screen"))
                reply(ex, if (ok) 200 else 404, JSONObject().put("ok", ok))
            }
            post && path == "/admin/playlist" -> {
                setPlaylist(JSONObject(body))
                reply(ex, 200, JSONObject().put("ok", true))
            }
            post && path == "/admin/revoke" ->
                reply(ex, 200, JSONObject().put("ok", revoke(JSONObject(body).getString("screen"))))
            path == "/admin/received" -> {
                val q = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
                reply(ex, 200, JSONArray(received(q["kind"] ?: "events", q["screen"] ?: "")))
            }
            else -> reply(ex, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
