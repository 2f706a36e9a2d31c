package com.gartetor.player

import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** Счётчики показов: переживают перезапуск, забываются только отправленные и закрытые часы. */
class PlayLogTest {

    private val file = File(Files.createTempDirectory("plays").toFile(), "plays.json")

    private fun hours(log: PlayLog, kind: String): Map<String, Int> {
        val arr = log.report().getJSONArray(kind)
        return (0 until arr.length()).map { arr.getJSONObject(it) }.associate {
            it.getString("hour") + (if (kind == "plays") "#" + it.getLong("video_id") else "") to
                it.getInt(kind)
        }
    }

    @Test fun countsPerHourAndVideoSurviveRestart() {
        PlayLog(file).apply { played(7, 1000); played(7, 2000); played(9, 500); working() }
        val hour = PlayLog.iso(System.currentTimeMillis() / 3_600_000 * 3600)
        val again = PlayLog(file)
        assertEquals(mapOf("$hour#7" to 2, "$hour#9" to 1), hours(again, "plays"))
        assertEquals(mapOf(hour to 1), hours(again, "minutes"))
    }

    @Test fun forgetDropsOnlyClosedHoursWithUnchangedCounts() {
        val now = System.currentTimeMillis() / 3_600_000 * 3600
        val old = now - 3 * 3600
        val recent = now - 3600 // ended less than an hour ago
        file.writeText(
            JSONObject()
                .put("plays", JSONObject()
                    .put("$old:1", JSONObject().put("plays", 2).put("ms", 10))
                    .put("$old:2", JSONObject().put("plays", 5).put("ms", 10))
                    .put("$recent:1", JSONObject().put("plays", 1).put("ms", 10)))
                .put("minutes", JSONObject().put("$old", 3L).put("$recent", 1L))
                .toString(),
        )
        val log = PlayLog(file)
        val sent = log.report()
        // The count of video 2 changed after the report was taken.
        sent.getJSONArray("plays").let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .first { it.getLong("video_id") == 2L }.put("plays", 4)
        }
        log.forget(sent)
        val left = PlayLog(file)
        assertEquals(
            setOf("${PlayLog.iso(old)}#2", "${PlayLog.iso(recent)}#1"),
            hours(left, "plays").keys,
        )
        assertEquals(setOf(PlayLog.iso(recent)), hours(left, "minutes").keys)
    }
}
