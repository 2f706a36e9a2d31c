/*
 * Turns the playlist JSON text into a Playlist holding parsed Item entries and an optional
 * Release. offAt then decides whether the screen is off: the stopped flag alone is enough, and
 * otherwise the check goes to inPeriod only when both off_from and off_to are non-empty.
 */
package com.gartetor.player

import java.util.Calendar
import org.json.JSONObject

/**
 * The playlist of a screen: the videos to show, the daily off period, the
 * `stopped` flag and an optional player release.
 */
data class Playlist(
    val screen: String,
    val items: List<Item>,
    val offFrom: String,
    val offTo: String,
    val stopped: Boolean,
    val release: Release?,
) {
    /** True when stopped, or when the time is between off_from and off_to. */
    fun offAt(now: Calendar): Boolean =
        stopped || (offFrom.isNotEmpty() && offTo.isNotEmpty() && inPeriod(now, offFrom, offTo))

    companion object {
        // Throws JSONException on malformed text or when a video lacks id, sha256 or url. Other
        // fields fall back to empty string, 0 or false.
        fun parse(text: String): Playlist {
            val o = JSONObject(text)
            // A missing "videos" array gives an empty items list, not an error.
            val arr = o.optJSONArray("videos")
            val items = ArrayList<Item>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val v = arr.getJSONObject(i)
                    // ext is lowercased, so "MP4" is stored as "mp4".
                    items.add(
                        Item(
                            id = v.getLong("id"),
                            title = v.optString("title"),
                            sha256 = v.getString("sha256"),
                            size = v.optLong("size"),
                            url = v.getString("url"),
                            ext = v.optString("ext").lowercase(),
                            seconds = v.optInt("seconds"),
                            days = v.optInt("days"),
                            from = v.optString("from"),
                            to = v.optString("to"),
                            startDate = v.optString("start_date"),
                            endDate = v.optString("end_date"),
                        ),
                    )
                }
            }
            // Without a "player" object, release is null. A partial object still builds a Release
            // with empty strings, size 0 and updateNow false.
            val p = o.optJSONObject("player")
            val release = p?.let {
                Release(
                    version = it.optString("version"),
                    sha256 = it.optString("sha256"),
                    size = it.optLong("size"),
                    url = it.optString("url"),
                    updateNow = it.optBoolean("update_now"),
                )
            }
            // A missing off_from or off_to becomes an empty string, which offAt treats as no off
            // period.
            return Playlist(
                screen = o.optString("screen"),
                items = items,
                offFrom = o.optString("off_from"),
                offTo = o.optString("off_to"),
                stopped = o.optBoolean("stopped"),
                release = release,
            )
        }
    }
}
