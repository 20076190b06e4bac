package edu.branevia.gicitc.app.core

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.number
import kotlinx.datetime.plus

/**
 * The selectable window of a report: a single week, a calendar month, or a custom
 * range. Weeks run Monday–Sunday; a custom range may be entered in any order, so it
 * is normalized here.
 */
data class ReportPeriodSpec(
    val kind: ReportPeriodKind,
    val from: LocalDate,
    val to: LocalDate,
) {
    /** The window of the same kind immediately before this one. */
    fun previous(): ReportPeriodSpec = when (kind) {
        // from is always a Monday, so seven days back is the previous week's Monday.
        ReportPeriodKind.WEEK -> week(from.minus(7, DateTimeUnit.DAY))
        // from is the 1st, so one month back lands on the previous month's 1st, and month()
        // rebuilds that month's real end.
        ReportPeriodKind.MONTH -> month(from.minus(1, DateTimeUnit.MONTH))
        // Keeps the same length and ends the day before this start: a 5-day range 10th–14th gives
        // 5th–9th.
        ReportPeriodKind.RANGE -> range(
            from.minus(lengthDays, DateTimeUnit.DAY),
            from.minus(1, DateTimeUnit.DAY),
        )
    }

    /** The window of the same kind immediately after this one. */
    fun next(): ReportPeriodSpec = when (kind) {
        ReportPeriodKind.WEEK -> week(from.plus(7, DateTimeUnit.DAY))
        ReportPeriodKind.MONTH -> month(from.plus(1, DateTimeUnit.MONTH))
        // Keeps the same length and starts the day after this end: 10th–14th gives 15th–19th.
        ReportPeriodKind.RANGE -> range(
            to.plus(1, DateTimeUnit.DAY),
            to.plus(lengthDays, DateTimeUnit.DAY),
        )
    }

    /**
     * Both ends count, so a single-day range has length 1.
     */
    val lengthDays: Int get() = (to.toEpochDays() - from.toEpochDays()).toInt() + 1

    fun contains(day: LocalDate): Boolean = day >= from && day <= to

    /**
     * Re-anchors this period to a different [kind]. When [today] falls inside the
     * current window, the new window is anchored to it; otherwise it anchors to the
     * window's start. Switching to a range keeps the current bounds.
     */
    fun withKind(kind: ReportPeriodKind, today: LocalDate): ReportPeriodSpec {
        // The same kind keeps the window unchanged, even when today lies outside it.
        if (kind == this.kind) return this
        val anchor = if (contains(today)) today else from
        return when (kind) {
            ReportPeriodKind.WEEK -> week(anchor)
            ReportPeriodKind.MONTH -> month(anchor)
            // The anchor plays no part here, and range() receives bounds that are already ordered.
            ReportPeriodKind.RANGE -> range(from, to)
        }
    }

    /** The month of the period's start as `yyyy-MM`, for example `2026-05`. */
    val monthValue: String get() = "${from.year}-${from.month.number.toString().padStart(2, '0')}"

    /**
     * The ordered query parameters selecting this period under the `period` key.
     * Exactly one shape is returned per kind.
     */
    fun queryParameters(): Map<String, String> = when (kind) {
        // A week is sent as its Monday, in ISO yyyy-MM-dd form.
        ReportPeriodKind.WEEK -> mapOf("period" to "week", "week" to from.toString())
        ReportPeriodKind.MONTH -> mapOf("period" to "month", "month" to monthValue)
        ReportPeriodKind.RANGE -> mapOf(
            "period" to "range",
            "from" to from.toString(),
            "to" to to.toString(),
        )
    }

    /** A stable identity string for this period. */
    val key: String get() = "${kind.name.lowercase()}:$from:$to"

    /**
     * Months show as month and year. Weeks and ranges show both bounds.
     */
    fun label(language: AppLanguage): String = if (kind == ReportPeriodKind.MONTH) {
        DateFormats.monthYear(from.year, from.month.number, language)
    } else {
        DateFormats.dateRange(from, to, language)
    }

    companion object {
        /** The Monday–Sunday week containing [anyDay]. */
        fun week(anyDay: LocalDate): ReportPeriodSpec {
            // isoDayNumber runs from Monday 1 to Sunday 7, so a Sunday steps back 6 days and a
            // Monday 0.
            val monday = anyDay.minus(anyDay.dayOfWeek.isoDayNumber - DayOfWeek.MONDAY.isoDayNumber, DateTimeUnit.DAY)
            return ReportPeriodSpec(ReportPeriodKind.WEEK, monday, monday.plus(6, DateTimeUnit.DAY))
        }

        /** The calendar month containing [anyDay]. */
        fun month(anyDay: LocalDate): ReportPeriodSpec {
            val first = LocalDate(anyDay.year, anyDay.month, 1)
            // The last day is the next month's 1st minus one day, so February ends on the 28th, or
            // on the 29th in a leap year.
            return ReportPeriodSpec(
                ReportPeriodKind.MONTH,
                first,
                first.plus(1, DateTimeUnit.MONTH).minus(1, DateTimeUnit.DAY),
            )
        }

        /** A custom range, swapped into chronological order when entered reversed. */
        fun range(from: LocalDate, to: LocalDate): ReportPeriodSpec =
            if (to < from) ReportPeriodSpec(ReportPeriodKind.RANGE, to, from)
            else ReportPeriodSpec(ReportPeriodKind.RANGE, from, to)
    }
}
