package com.gartetor.player

import java.util.Calendar
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Расписание элемента и плейлиста, разбор ответа сервера. */
class PlaylistTest {

    private fun at(y: Int, m: Int, d: Int, h: Int = 12, min: Int = 0): Calendar =
        Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min) }

    private fun item(days: Int = 0, from: String = "", to: String = "", start: String = "", end: String = "") =
        Item(1, "t", "ab", 1, "/f", ".mp4", 5, days, from, to, start, end)

    // 2026-12-14 is a Monday, 2026-12-20 a Sunday.
    @Test fun daysMaskMapsMondayToBitZeroAndSundayToBitSix() {
        assertTrue(item(days = 1).activeAt(at(2026, 12, 14)))
        assertFalse(item(days = 1).activeAt(at(2026, 12, 20)))
        assertTrue(item(days = 1 shl 6).activeAt(at(2026, 12, 20)))
        assertFalse(item(days = 1 shl 6).activeAt(at(2026, 12, 14)))
    }

    @Test fun dateBoundsAreInclusive() {
        val i = item(start = "2026-12-14", end = "2026-12-15")
        assertFalse(i.activeAt(at(2026, 12, 13, 23, 59)))
        assertTrue(i.activeAt(at(2026, 12, 14, 0, 0)))
        assertTrue(i.activeAt(at(2026, 12, 15, 23, 59)))
        assertFalse(i.activeAt(at(2026, 12, 16, 0, 0)))
    }

    @Test fun timeWindowNeedsBothEndsAndMayCrossMidnight() {
        assertTrue(item(from = "10:00").activeAt(at(2026, 12, 14, 9)))
        assertTrue(item(to = "08:00").activeAt(at(2026, 12, 14, 9)))
        assertFalse(item(from = "10:00", to = "11:00").activeAt(at(2026, 12, 14, 9)))
        val night = item(from = "22:00", to = "06:00")
        assertTrue(night.activeAt(at(2026, 12, 14, 23, 30)))
        assertTrue(night.activeAt(at(2026, 12, 14, 5, 59)))
        assertFalse(night.activeAt(at(2026, 12, 14, 6, 0)))
    }

    @Test fun parseReadsVideosAndPlayer() {
        assertTrue(Playlist.parse("""{"screen":"Зал"}""").items.isEmpty())
        val p = Playlist.parse("""{"videos":[{"id":3,"sha256":"aa","url":"/v/3","ext":".MP4"}]}""")
        assertEquals(".mp4", p.items.single().ext)
        assertNull(p.release)
        val r = Playlist.parse("""{"player":{"version":"android-9","update_now":true}}""").release!!
        assertEquals("android-9", r.version)
        assertTrue(r.updateNow)
    }

    @Test(expected = JSONException::class)
    fun parseRejectsVideoWithoutSha256() {
        Playlist.parse("""{"videos":[{"id":3,"url":"/v/3"}]}""")
    }

    @Test fun offAtWhenStoppedOrInOffPeriod() {
        val noon = at(2026, 12, 14, 12)
        assertTrue(Playlist("", emptyList(), "", "", true, null).offAt(noon))
        val night = Playlist("", emptyList(), "22:00", "06:00", false, null)
        assertTrue(night.offAt(at(2026, 12, 14, 23)))
        assertTrue(night.offAt(at(2026, 12, 14, 3)))
        assertFalse(night.offAt(noon))
    }
}
