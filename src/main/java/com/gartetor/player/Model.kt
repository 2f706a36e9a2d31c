package com.gartetor.player

import java.util.Calendar
import java.util.Locale

/** время "HH:MM" попадает в интервал [from, to) в сутках; может заходить за полночь */
fun inPeriod(now: Calendar, from: String, to: String): Boolean {
    val nowM = "%02d:%02d".format(Locale.US, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
    // When from > to the window crosses midnight: 22:00–06:00 covers 23:30 and 05:59. Equal ends
    // match nothing.
    return if (from <= to) nowM >= from && nowM < to else nowM >= from || nowM < to
}
