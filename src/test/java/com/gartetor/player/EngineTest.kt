package com.gartetor.player

import com.gartetor.player.stub.AdminServer
import java.io.File
import java.util.concurrent.CyclicBarrier
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/** Движок против сервера-заглушки: привязка, синхронизация, загрузки, отчёты, обновление. */
@RunWith(RobolectricTestRunner::class)
class EngineTest : ServerTest() {

    private fun start() = Engine(app).also { engine = it; it.start() }

    private fun events(screen: String) = server.received("events", screen).map { it.getString("text") }

    @Test fun codeShowsAndConfirmationStartsPlaying() {
        val e = start()
        val code = await { (e.mode as? Engine.Mode.Pairing)?.code }
        assertTrue(server.confirm(code, "Холл"))
        await { e.mode as? Engine.Mode.Playing }
        assertEquals("Холл", e.screenName)
        assertTrue(e.justPaired)
    }

    @Test fun expiredCodeIsReplaced() {
        server.stop()
        serve(AdminServer(media, codeLifetimeMs = 300))
        val e = start()
        val first = await { (e.mode as? Engine.Mode.Pairing)?.code }
        await { (e.mode as? Engine.Mode.Pairing)?.code?.takeIf { it != first } }
    }

    @Test fun noServerShowsError() {
        server.stop()
        val e = start()
        val error = await { (e.mode as? Engine.Mode.Starting)?.error?.takeIf { it.isNotEmpty() } }
        assertEquals("нет связи с сервером, проверьте интернет", error)
    }

    @Test fun syncSavesPlaylistKeepsCheckedFilesAndDeletesOthers() {
        paired("Холл")
        File(media, "c.mp4").writeBytes(ByteArray(10))
        server.setPlaylist(JSONObject("""{"screen":"Холл","videos":[{"file":"a.png","seconds":5},
            {"file":"b.mp4"},{"file":"c.mp4","title":"Битый"}]}"""))
        File(media, "c.mp4").writeBytes(ByteArray(10) { 1 }) // no longer matches its sha256
        val videos = File(app.filesDir, "videos").apply { mkdirs() }
        val stray = File(videos, "9-old.mp4").apply { writeText("x") }
        val e = round(start())
        val saved = Playlist.parse(File(app.filesDir, "playlist.json").readText())
        assertEquals(listOf("a.png", "b.mp4", "Битый"), saved.items.map { it.title })
        assertArrayEquals(File(media, "a.png").readBytes(), e.fileOf(saved.items[0])!!.readBytes())
        assertArrayEquals(File(media, "b.mp4").readBytes(), e.fileOf(saved.items[1])!!.readBytes())
        assertNull(e.fileOf(saved.items[2]))
        assertFalse(stray.exists())
        assertEquals(2, videos.list()!!.size)
        assertTrue(events("Холл").any { it.startsWith("не удалось скачать «Битый»") })
    }

    @Test fun tooLittleSpaceSkipsAndReports() {
        ShadowStatFs.registerStats(app.filesDir, 1000, 1000, 1000)
        paired("Холл")
        server.setPlaylist(JSONObject("""{"screen":"Холл","videos":[{"file":"b.mp4","title":"Ролик"}]}"""))
        val e = round(start())
        assertEquals(0, e.downloadedCount())
        assertEquals(listOf("на телевизоре мало места: не помещается «Ролик»"), events("Холл"))
    }

    @Test fun savedPlaylistPlaysBeforeAnyContact() {
        paired("Холл")
        server.setPlaylist(JSONObject("""{"screen":"Холл","videos":[{"file":"a.png","seconds":5}]}"""))
        round(start()).stop()
        server.stop()
        await { if (engineThread() == null) Unit else null }
        val e = start()
        assertEquals(Engine.Mode.Playing, e.mode)
        assertEquals(listOf("a.png"), e.nowShowing().map { it.first.title })
    }

    @Test fun revokedKeyPairsAgain() {
        paired("Холл")
        server.revoke("Холл")
        val e = start()
        await { e.mode as? Engine.Mode.Pairing }
        assertNull(prefs.getString("key", null))
    }

    @Test fun unpairDuringSyncDropsItsAnswer() {
        paired("Холл")
        server.setPlaylist(JSONObject("""{"screen":"Холл","videos":[{"file":"a.png"}]}"""))
        val hold = CyclicBarrier(2).also { server.playlistHold = it }
        val e = start()
        hold.await()
        e.unpair()
        hold.await()
        await { e.mode as? Engine.Mode.Pairing }
        assertNull(e.playlist)
        assertFalse(File(app.filesDir, "playlist.json").exists())
    }

    @Test fun eventsAndPlaysStayQueuedUntilAccepted() {
        paired("Холл")
        server.refuseReports = true
        val e = Engine(app).also { engine = it }
        e.report("проверка")
        e.plays.played(5, 1000)
        e.start()
        round(e)
        assertTrue(server.received("events", "Холл").isEmpty() && server.received("plays", "Холл").isEmpty())
        server.refuseReports = false
        again(e)
        assertEquals(listOf("проверка"), events("Холл"))
        val plays = server.received("plays", "Холл").single().getJSONArray("plays").getJSONObject(0)
        assertEquals(5L, plays.getLong("video_id"))
        assertEquals(1, plays.getInt("plays"))
    }

    @Test fun onlyNewerReleaseIsDownloaded() {
        paired("Холл")
        File(media, "app.apk").writeBytes(ByteArray(3000) { 7 })
        fun release(v: String) = server.setPlaylist(JSONObject()
            .put("screen", "Холл").put("player", JSONObject().put("file", "app.apk").put("version", v).put("update_now", true)))
        release("android-8")
        var apk: File? = null
        val e = Engine(app).also { engine = it }
        e.onUpdateReady = { apk = it }
        round(e.apply { start() })
        assertNull(apk)
        release("android-7")
        again(e)
        assertNull(apk)
        release("android-9")
        again(e)
        assertArrayEquals(File(media, "app.apk").readBytes(), apk!!.readBytes())
    }
}
