package com.gartetor.player

import java.util.Calendar
import java.util.Locale

/**
 * Элемент плана: скачиваемый файл + расписание показа.
 */
data class Item(
    val id: Long,
    val title: String,
    val sha256: String,
    val size: Long,
    val url: String,
    val ext: String,
    val seconds: Int,
    /** битовая маска дней недели: бит 0 = понедельник ... бит 6 = воскресенье, 0 = каждый день */
    val days: Int,
    val from: String, // "HH:MM", пусто = без ограничения
    val to: String,   // "HH:MM", пусто = без ограничения
    val startDate: String, // "YYYY-MM-DD"
    val endDate: String,
) {
    val isImage get() = ext == ".jpg" || ext == ".jpeg" || ext == ".png"

    /** Имя файла на диске: id, первые 16 символов хеша и расширение. */
    val fileName get() = "$id-${sha256.take(16)}$ext"

    fun activeAt(now: Calendar): Boolean {
        if (days != 0) {
            // Sunday (1) gives (1+5)%7 = 6 and Monday (2) gives 0.
            val bit = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 // Calendar: вс=1..сб=7 -> бит: пн=0..вс=6
            if (days and (1 shl bit) == 0) return false
        }
        // Locale.US keeps ASCII digits so the result compares with the stored dates.
        val today = "%04d-%02d-%02d".format(
            Locale.US,
            now.get(Calendar.YEAR),
            now.get(Calendar.MONTH) + 1,
            now.get(Calendar.DAY_OF_MONTH),
        )
        // Plain string comparison orders dates only because both sides are zero-padded YYYY-MM-DD;
        // both bounds are inclusive.
        if (startDate.isNotEmpty() && today < startDate) return false
        if (endDate.isNotEmpty() && today > endDate) return false
        // The time window applies only when both ends are set; one end alone is ignored.
        if (from.isNotEmpty() && to.isNotEmpty() && !inPeriod(now, from, to)) return false
        return true
    }
}
