package com.gartetor.player

import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.VideoView
import com.gartetor.player.stub.AdminServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/**
 * Запуск приложения под Robolectric, его хозяином здесь, с сервером-заглушкой из stubs/:
 * `mvn -q test -Dtest=PlayerRun -Dport=8080 -Dmedia=media -Dseconds=300 [-Dmenu=60]`.
 * Печатает, что на экране, при каждой перемене; видео доигрывает через 3 с, как декодер
 * устройства; на секунде -Dmenu нажимает MENU пульта.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerRun {

    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val media = File(System.getProperty("media", "media")).apply { mkdirs() }
        val server = AdminServer(media, Integer.getInteger("port", 8080))
        app.getSharedPreferences("player", Context.MODE_PRIVATE).edit().putString("server", server.url).commit()
        ShadowStatFs.registerStats(app.filesDir, 1_000_000, 1_000_000, 1_000_000)
        println("Сервер-заглушка: ${server.url}, файлы: ${media.absolutePath}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = App.engine(app)
        val video = viewsIn(activity.window.decorView).filterIsInstance<VideoView>().single()
        val started = System.currentTimeMillis()
        val menuAt = Integer.getInteger("menu", -1) * 1000L
        var last = ""
        var toast: String? = null
        var since = started
        while (System.currentTimeMillis() - started < Integer.getInteger("seconds", 300) * 1000L) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val now = System.currentTimeMillis()
            if (menuAt >= 0 && now - started >= menuAt && now - started < menuAt + 100) {
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            }
            val shown = engine.mode.javaClass.simpleName + " | " + screen(activity.window.decorView)
            if (shown != last) {
                println("${Engine.utcNow()}  $shown")
                last = shown
                since = now
            }
            if (ShadowToast.getTextOfLatestToast() != toast) {
                toast = ShadowToast.getTextOfLatestToast()
                println("${Engine.utcNow()}  сообщение: $toast")
            }
            if (video.visibility == View.VISIBLE && now - since > 3_000) {
                since = now
                shadowOf(video).onCompletionListener.onCompletion(null)
            }
        }
        engine.stop()
        server.stop()
    }
}
