package com.gartetor.player

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Counts how many times each video was played per clock hour, and which
 * minutes of each hour the player was working. Saved in a small file, so it
 * survives a restart.
 */
class PlayLog(private val file: File) {
    /**
     * Mutable so a play can add to the count already in the map without replacing the entry.
     */
    private data class Count(var plays: Int, var ms: Long)

    private val plays = HashMap<String, Count>() // "hour:videoId" -> numbers
    /**
     * Bit n is set when minute n of that hour was working; 60 bits fit in a Long.
     */
    private val minutes = HashMap<Long, Long>() // hour -> 60 on bits

    init {
        try {
            if (file.exists()) {
                val obj = JSONObject(file.readText())
                val p = obj.optJSONObject("plays") ?: JSONObject()
                p.keys().forEach { k ->
                    val v = p.getJSONObject(k)
                    plays[k] = Count(v.getInt("plays"), v.getLong("ms"))
                }
                val m = obj.optJSONObject("minutes") ?: JSONObject()
                m.keys().forEach { k -> minutes[k.toLong()] = m.getLong(k) }
            }
        } catch (e: Exception) {
            Log.w(Engine.TAG, "play counts damaged, starting again", e)
        }
    }

    // start of the clock hour, in unix seconds
    private fun hourOf(ms: Long): Long = ms / 3_600_000 * 3600

    /** A video was played, for this many milliseconds. */
    @Synchronized
    fun played(videoId: Long, durationMs: Long) {
        if (videoId <= 0) return
        // Hour starts are unix seconds, e.g. 7_250_000 ms gives 2 * 3600 = 7200.
        val key = "${hourOf(System.currentTimeMillis())}:$videoId"
        val c = plays.getOrPut(key) { Count(0, 0) }
        c.plays += 1
        c.ms += durationMs
        save()
    }

    /** Marks the current minute as working. */
    @Synchronized
    fun working() {
        val now = System.currentTimeMillis()
        val hour = hourOf(now)
        // Minute within the hour: 125 minutes after the epoch gives 125 % 60 = 5, so bit 1 shl 5.
        val bit = 1L shl ((now / 60_000) % 60).toInt()
        val cur = minutes[hour] ?: 0L
        // Saves only when the minute is new, so at most 60 writes per hour.
        if (cur and bit == 0L) {
            minutes[hour] = cur or bit
            save()
        }
    }

    /** The counts to report. */
    @Synchronized
    fun report(): JSONObject {
        val p = JSONArray()
        plays.forEach { (key, c) ->
            val (hour, id) = key.split(":")
            p.put(
                JSONObject().put("hour", iso(hour.toLong()))
                    .put("video_id", id.toLong())
                    .put("plays", c.plays)
                    .put("ms", c.ms),
            )
        }
        val m = JSONArray()
        minutes.forEach { (hour, bits) ->
            m.put(JSONObject().put("hour", iso(hour)).put("minutes", java.lang.Long.bitCount(bits)))
        }
        return JSONObject().put("plays", p).put("minutes", m)
    }

    /**
     * These counts were sent. Removes them so they are not sent again, but
     * only for hours that are over and only if they did not change since.
     */
    @Synchronized
    fun forget(sent: JSONObject) {
        // An hour is dropped only once its end is at least an hour in the past.
        val hourEnd = System.currentTimeMillis() / 1000 - 3600
        val p = sent.getJSONArray("plays")
        for (i in 0 until p.length()) {
            val o = p.getJSONObject(i)
            val hour = parseIso(o.getString("hour"))
            val key = "$hour:${o.getLong("video_id")}"
            val c = plays[key] ?: continue
            // Only plays is compared; a changed count keeps the entry for the next report.
            if (hour + 3600 <= hourEnd && c.plays == o.getInt("plays")) plays.remove(key)
        }
        val m = sent.getJSONArray("minutes")
        for (i in 0 until m.length()) {
            val o = m.getJSONObject(i)
            val hour = parseIso(o.getString("hour"))
            val bits = minutes[hour] ?: continue
            if (hour + 3600 <= hourEnd && java.lang.Long.bitCount(bits) == o.getInt("minutes")) {
                minutes.remove(hour)
            }
        }
        save()
    }

    // drops entries older than KEEP_SECONDS, then writes through a temp file
    private fun save() {
        // Callers hold the lock; save itself is not synchronized.
        val keep = System.currentTimeMillis() / 1000 - KEEP_SECONDS
        plays.keys.removeAll { it.substringBefore(":").toLong() < keep }
        minutes.keys.removeAll { it < keep }

        val p = JSONObject()
        plays.forEach { (k, c) -> p.put(k, JSONObject().put("plays", c.plays).put("ms", c.ms)) }
        val m = JSONObject()
        minutes.forEach { (h, bits) -> m.put(h.toString(), bits) }
        try {
            // Writing a temp file and then renaming keeps the old file whole if writing stops
            // halfway.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(JSONObject().put("plays", p).put("minutes", m).toString())
            tmp.renameTo(file)
        } catch (e: Exception) {
            Log.w(Engine.TAG, "cannot save play counts", e)
        }
    }

    companion object {
        const val KEEP_SECONDS = 60L * 24 * 3600 // it is kept 60 days

        /**
         * A new formatter per call, since SimpleDateFormat is not thread-safe and iso and parseIso
         * run without the lock.
         */
        private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }

        fun iso(unixSeconds: Long): String = format().format(Date(unixSeconds * 1000))

        fun parseIso(s: String): Long = format().parse(s)?.time?.div(1000) ?: 0L
    }
}
