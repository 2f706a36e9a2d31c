package com.gartetor.player

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.gartetor.player.stub.AdminServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** Общее для тестов с сервером-заглушкой: папка media, сервер, настройка server, привязка. */
abstract class ServerTest {

    protected val app = RuntimeEnvironment.getApplication()
    protected val prefs = app.getSharedPreferences("player", Context.MODE_PRIVATE)
    protected val media: File = Files.createTempDirectory("media").toFile()
    protected lateinit var server: AdminServer
    protected var engine: Engine? = null

    @Before fun startServer() {
        File(media, "a.png").writeBytes(byteArrayOf(1, 2, 3))
        File(media, "b.mp4").writeBytes(ByteArray(5000) { it.toByte() })
        serve(AdminServer(media))
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
    }

    @After fun stopAll() {
        engine?.stop()
        server.stop()
        await { if (engineThread() == null) Unit else null }
    }

    protected fun serve(s: AdminServer) {
        server = s
        prefs.edit().putString("server", s.url).commit()
    }

    /** Привязка через API заглушки, как это сделал бы экран; ключ сохраняется до старта. */
    protected fun paired(screen: String) {
        val net = Net(server.url, "test")
        val started = JSONObject(net.post("/api/pair", null, "{}"))
        assertTrue(server.confirm(started.getString("code"), screen))
        val done = JSONObject(net.get("/api/pair/" + started.getString("token")))
        prefs.edit().putString("key", done.getString("key")).commit()
    }

    protected fun engineThread() = Thread.getAllStackTraces().keys.firstOrNull { it.name == "engine" && it.isAlive }

    /** Ждёт конца круга синхронизации: связь была после [after], движок спит. */
    protected fun round(e: Engine, after: Long = 0) = await {
        e.takeIf { it.lastContact > after && engineThread()?.state == Thread.State.TIMED_WAITING }
    }

    /** Будит движок на следующий круг, не дожидаясь минуты. */
    protected fun again(e: Engine) {
        val last = e.lastContact
        engineThread()!!.interrupt()
        round(e, last)
    }

    protected fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Ждёт до 20 с, пока [get] не даст значение; главный поток тем временем идёт своим ходом. */
    protected fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(20)
            idle(20)
        }
        throw AssertionError("not reached in 20 s")
    }
}

/** Что видно на экране: тексты, картинка или видео с названием; через « | ». */
fun screen(v: View): String = when {
    v.visibility != View.VISIBLE -> ""
    v is TextView -> v.text.toString()
    v is ImageView && v.contentDescription != null -> "картинка «${v.contentDescription}»"
    v is VideoView && v.contentDescription != null -> "видео «${v.contentDescription}»"
    v is ViewGroup -> (0 until v.childCount).map { screen(v.getChildAt(it)) }.filter { it.isNotEmpty() }.joinToString(" | ")
    else -> ""
}

/** Вид и все вложенные в него. */
fun viewsIn(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewsIn(g.getChildAt(it)) } } ?: emptyList())
