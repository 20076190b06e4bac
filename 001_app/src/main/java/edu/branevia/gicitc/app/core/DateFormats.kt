/*
 * Formats instants and calendar dates as English or Khmer text in Cambodia time. Each
 * instant-based formatter goes through local(), which converts with the shared zone, and then
 * looks up month and weekday names in fixed twelve- and seven-entry tables indexed from zero.
 * Khmer strings are assembled with Western digits and passed through khmerDigits as the last step,
 * so digits inside the Khmer words come out in Khmer. updatedAgo chooses a relative phrase for
 * recent updates and falls back to dateTime for older ones.
 */
package edu.branevia.gicitc.app.core

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.UtcOffset
import kotlinx.datetime.asTimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime

/**
 * Bilingual date/time formatting, rendered in Cambodia time
 * (Asia/Phnom_Penh, falling back to a fixed UTC+07:00 offset).
 */
object DateFormats {
    /**
     * If the named zone cannot be loaded, the lookup's exception is swallowed and a fixed +07:00
     * offset is used instead.
     */
    val zone = runCatching { TimeZone.of("Asia/Phnom_Penh") }
        .getOrElse { UtcOffset(hours = 7).asTimeZone() }

    private val monthsEn = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    private val monthsLongEn = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )
    private val monthsKm = listOf(
        "មករា", "កុម្ភៈ", "មីនា", "មេសា", "ឧសភា", "មិថុនា",
        "កក្កដា", "សីហា", "កញ្ញា", "តុលា", "វិច្ឆិកា", "ធ្នូ",
    )
    /**
     * Both weekday tables are indexed by DayOfWeek.ordinal, so they must stay Monday first to line
     * up with the enum.
     */
    private val daysEn = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
    private val daysKm = listOf("\u1785\u17d0\u1793\u17d2\u1791", "អង្គារ", "ពុធ", "ព្រហស្បតិ៍", "សុក្រ", "សៅរ៍", "អាទិត្យ")

    /** Short weekday column headers, Monday first. */
    fun weekdayHeaders(language: AppLanguage): List<String> =
        if (language == AppLanguage.KM) listOf("ច", "អ", "ព", "ព្រ", "សុ", "ស", "អា")
        else listOf("M", "T", "W", "T", "F", "S", "S")

    fun updatedAgo(updatedAt: Instant, now: Instant, language: AppLanguage): String {
        // An updatedAt later than now gives a negative duration, which is under one minute and so
        // reads as "just now".
        val elapsed = now - updatedAt
        val km = language == AppLanguage.KM
        return when {
            elapsed < 1.minutes -> if (km) "អម្បាញ់មិញ" else "just now"
            // Worked thresholds: 59 min 59 s gives "59 min ago", 90 min gives inWholeHours = 1, so
            // "1 h ago", and 12 h or more shows the full date and time.
            elapsed < 1.hours -> {
                val min = elapsed.inWholeMinutes
                if (km) khmerDigits("$min នាទីមុន") else "$min min ago"
            }
            elapsed < 12.hours -> {
                val hr = elapsed.inWholeHours
                if (km) khmerDigits("$hr ម៉ោងមុន") else "$hr h ago"
            }
            else -> dateTime(updatedAt, language)
        }
    }

    /** Re-render Western digits as Khmer digits; other characters are left as they are. */
    fun khmerDigits(text: String): String = buildString(text.length) {
        // Khmer digits are contiguous code points, so adding the digit's offset to '០' maps
        // '0'..'9' one to one, for example "12" becomes "១២".
        text.forEach { ch -> append(if (ch in '0'..'9') '០' + (ch - '0') else ch) }
    }

    fun number(value: Number, language: AppLanguage): String {
        // Uses toString, so a decimal point or minus sign passes through unchanged and only the
        // digits are converted.
        val western = value.toString()
        return if (language == AppLanguage.KM) khmerDigits(western) else western
    }

    fun local(instant: Instant): LocalDateTime = instant.toLocalDateTime(zone)

    fun date(instant: Instant, language: AppLanguage): String = date(local(instant).date, language)

    /** A bare calendar date — "Tue 14 May 2026". */
    fun date(date: LocalDate, language: AppLanguage): String = when (language) {
        AppLanguage.EN ->
            "${dayName(date.dayOfWeek, language)} ${date.day} ${monthsEn[date.month.number - 1]} ${date.year}"
        AppLanguage.KM ->
            khmerDigits("ថ្ងៃ${dayName(date.dayOfWeek, language)} ទី${date.day} ខែ${monthsKm[date.month.number - 1]} ឆ្នាំ${date.year}")
    }

    fun time(instant: Instant, language: AppLanguage): String {
        val t = local(instant)
        // pad left-fills to two digits, so 9:05 renders as "09:05".
        val hm = "${pad(t.hour)}:${pad(t.minute)}"
        return if (language == AppLanguage.KM) khmerDigits(hm) else hm
    }

    fun dateTime(instant: Instant, language: AppLanguage): String = when (language) {
        AppLanguage.EN -> "${date(instant, language)}, ${time(instant, language)}"
        AppLanguage.KM -> "${date(instant, language)} ម៉ោង ${time(instant, language)}"
    }

    fun shortDate(instant: Instant, language: AppLanguage): String {
        val t = local(instant)
        return when (language) {
            AppLanguage.EN -> "${t.day} ${monthsEn[t.month.number - 1]}"
            AppLanguage.KM -> khmerDigits("${t.day} ${monthsKm[t.month.number - 1]}")
        }
    }

    fun shortDate(date: LocalDate, language: AppLanguage): String = when (language) {
        AppLanguage.EN -> "${date.day} ${monthsEn[date.month.number - 1]}"
        AppLanguage.KM -> khmerDigits("${date.day} ${monthsKm[date.month.number - 1]}")
    }

    /** "26 – 28 Jun 2026" (collapses when same month/year, spells years otherwise). */
    fun dateRange(start: LocalDate, end: LocalDate, language: AppLanguage): String {
        val months = if (language == AppLanguage.KM) monthsKm else monthsEn
        fun md(d: LocalDate) = "${d.day} ${months[d.month.number - 1]}"
        // Examples: same month gives "26 – 28 Jun 2026", different months in one year give "30 Jun
        // – 2 Jul 2026", and different years spell both years.
        val range = when {
            start.year != end.year -> "${md(start)} ${start.year} – ${md(end)} ${end.year}"
            // This branch is only reached once the years are equal, so the year can be written
            // once at the end.
            start.month != end.month -> "${md(start)} – ${md(end)} ${end.year}"
            else -> "${start.day} – ${md(end)} ${end.year}"
        }
        return if (language == AppLanguage.KM) khmerDigits(range) else range
    }

    fun timeRange(start: Instant, end: Instant, language: AppLanguage): String =
        "${time(start, language)}–${time(end, language)}"

    /**
     * month must be 1..12; any other value falls outside the tables and throws.
     */
    fun monthYear(year: Int, month: Int, language: AppLanguage): String = when (language) {
        AppLanguage.EN -> "${monthsLongEn[month - 1]} $year"
        AppLanguage.KM -> khmerDigits("ខែ${monthsKm[month - 1]} ឆ្នាំ$year")
    }

    fun dayName(day: DayOfWeek, language: AppLanguage): String =
        if (language == AppLanguage.KM) daysKm[day.ordinal] else daysEn[day.ordinal]

    private fun pad(value: Int): String = value.toString().padStart(2, '0')
}
