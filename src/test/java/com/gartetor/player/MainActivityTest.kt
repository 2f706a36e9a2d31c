package com.gartetor.player

import android.content.Intent
import android.view.KeyEvent
import android.widget.Button
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Окно плеера с сервером-заглушкой: код, показ, перерыв, панель состояния, обновление. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest : ServerTest() {

    // App keeps one engine per process; each test starts its own, as a new process would.
    @Before fun newProcess() = App::class.java.getDeclaredField("engine").run {
        isAccessible = true
        set(App, null)
    }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { engine = App.engine(app) }

    /** Движок запущен заранее и скачал [count] файлов. */
    private fun downloaded(count: Int) = App.engine(app).also { engine = it }.let { e -> await { e.takeIf { it.downloadedCount() == count } } }

    private fun playlist(json: String) = server.setPlaylist(JSONObject(json))

    private fun MainActivity.shows() = screen(window.decorView)

    @Test fun codeShowsThenPlaylistPlays() {
        playlist("""{"screen":"Холл","videos":[{"file":"a.png","seconds":5}]}""")
        val a = launch()
        val code = await { (engine!!.mode as? Engine.Mode.Pairing)?.code }
        await { a.shows().takeIf { it == "$code | Введите этот код в панели администратора" } }
        assertTrue(server.confirm(code, "Холл"))
        await { a.shows().takeIf { it == "картинка «a.png»" } }
        assertEquals("Экран привязан: Холл", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pictureStaysItsSecondsThenNextShowsAndPlayIsCounted() {
        File(media, "c.png").writeBytes(byteArrayOf(4, 5))
        paired("Холл")
        playlist("""{"screen":"Холл","videos":[{"file":"a.png","seconds":5},{"file":"c.png","seconds":5}]}""")
        val e = downloaded(2)
        val a = launch()
        idle(4_500)
        assertEquals("картинка «a.png»", a.shows())
        idle(1_000)
        assertEquals("картинка «c.png»", a.shows())
        val plays = e.plays.report().getJSONArray("plays")
        assertEquals(1, plays.length())
        assertEquals(e.playlist!!.items[0].id, plays.getJSONObject(0).getLong("video_id"))
        assertTrue(plays.getJSONObject(0).getLong("ms") >= 5_000)
    }

    @Test fun offPeriodIsBlack() {
        val hm = SimpleDateFormat("HH:mm", Locale.US)
        val now = System.currentTimeMillis()
        paired("Холл")
        playlist("""{"screen":"Холл","off_from":"${hm.format(Date(now - 3_600_000))}",
            "off_to":"${hm.format(Date(now + 3_600_000))}","videos":[{"file":"a.png","seconds":5}]}""")
        downloaded(1)
        val a = launch()
        idle(1_000)
        assertEquals("", a.shows())
    }

    @Test fun statusPanelShowsFiguresAndUnpairBringsCodeBack() {
        paired("Холл")
        playlist("""{"screen":"Холл","videos":[{"file":"b.mp4"}]}""")
        downloaded(1)
        val a = launch()
        assertEquals("видео «b.mp4»", a.shows())
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        val panel = a.shows()
        for (line in listOf("Экран: Холл", "Версия: android-8", "Проблема: нет", "Загружено: 1 из 1", "Свободно: 3906 МБ")) {
            assertTrue(panel, line in panel)
        }
        val button = viewsIn(a.window.decorView).filterIsInstance<Button>().single()
        assertEquals("Отвязать", button.text)
        button.performClick()
        val code = await { (engine!!.mode as? Engine.Mode.Pairing)?.code }
        await { a.shows().takeIf { it.startsWith(code) } }
    }

    @Test fun readyUpdateOpensInstaller() {
        File(media, "app.apk").writeBytes(ByteArray(100) { 7 })
        paired("Холл")
        playlist("""{"screen":"Холл","player":{"file":"app.apk","version":"android-9","update_now":true}}""")
        val e = App.engine(app).also { engine = it }
        round(e)
        // The APK is ready before the window is; the next round hands it over.
        val a = launch()
        again(e)
        val intent = await { shadowOf(a).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.gartetor.player.files/updates/fazo-led-9.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
