/*
 * Covers the pure timetable helpers. TimetableLayout turns class times into an hour range and
 * side-by-side lanes, SemesterWeeks numbers the weeks of a term and labels them per language, and
 * Holidays groups holiday days into spans and picks the week note.
 */
package edu.branevia.gicitc.app.feature.timetable

import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.data.api.DayHoliday
import edu.branevia.gicitc.app.data.api.HolidayType
import edu.branevia.gicitc.app.data.api.TimetableDay
import edu.branevia.gicitc.app.data.api.TimetableEntry
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.timetable_exam_period_note
import edu.branevia.gicitc.app.resources.timetable_holiday_note
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.Nested
import org.junit.jupiter.api.Test

class TimetableRulesTest {
    private fun entry(start: String, end: String) = TimetableEntry(offeringId = 1, startTime = start, endTime = end)
    private fun day(date: String, vararg entries: TimetableEntry, holiday: DayHoliday? = null) =
        TimetableDay(LocalDate.parse(date), 1, entries.toList(), holiday)

    @Nested
    inner class TimetableLayoutTest {
        @Test
        fun `the hour range widens to the earliest start and the latest end, never below 07-17`() {
            // A class inside the default 07-17 window leaves the window unchanged.
            assertEquals(HourRange(7, 17), TimetableLayout.hourRange(listOf(day("2026-12-14", entry("08:00", "10:00")))))
            // 06:30 pulls the start down to hour 6 and 18:10 pushes the end up to 19, so partial
            // hours count as whole ones.
            assertEquals(HourRange(6, 19), TimetableLayout.hourRange(listOf(day("2026-12-14", entry("06:30", "18:10")))))
        }

        @Test
        fun `overlapping classes share the width in lanes, a touching class starts afresh`() {
            // The input is out of order, and the result is sorted by start. 08-10 and 09-11
            // overlap and take lanes 0 and 1 of 2, while 11-12 begins as 09-11 ends, so it gets
            // the full width alone.
            val placed = TimetableLayout.place(listOf(entry("09:00", "11:00"), entry("08:00", "10:00"), entry("11:00", "12:00")))
            assertEquals(listOf(0 to 2, 1 to 2, 0 to 1), placed.map { it.column to it.columns })
            assertEquals(listOf(480, 540, 660), placed.map { it.startMinutes })
        }

        @Test
        fun `a malformed end time gives the shortest block`() {
            // 25:00 does not parse as a time, so the end falls back to the start of 600 plus the
            // minimum duration.
            val placed = TimetableLayout.place(listOf(entry("10:00", "25:00")))
            assertEquals(600 + TimetableLayout.MIN_DURATION_MINUTES, placed.single().endMinutes)
            assertNull(TimetableLayout.minutes("ten"))
        }
    }

    @Nested
    inner class SemesterWeeksTest {
        private val start = LocalDate.parse("2026-10-07")
        private val end = LocalDate.parse("2027-01-24")

        @Test
        fun `week 1 is the week the term starts in`() {
            // A day two days before the term's first day is already week 1, and a day fourteen
            // days after the first day is week 3.
            assertEquals(1, SemesterWeeks.semesterWeek(LocalDate.parse("2026-10-05"), start, end))
            assertEquals(3, SemesterWeeks.semesterWeek(LocalDate.parse("2026-10-21"), start, end))
        }

        @Test
        fun `no week outside the term or without term dates`() {
            // The day after the end gives null.
            assertNull(SemesterWeeks.semesterWeek(LocalDate.parse("2027-01-25"), start, end))
            // With start and end swapped, no day falls in the term.
            assertNull(SemesterWeeks.semesterWeek(LocalDate.parse("2026-10-05"), end, start))
            assertNull(SemesterWeeks.semesterWeek(LocalDate.parse("2026-10-05"), null, end))
        }

        @Test
        fun `the label pads to two digits, in Khmer digits in Khmer`() {
            assertEquals("W05", SemesterWeeks.label(5, AppLanguage.EN))
            // Both labels pad 5 to two digits; in Khmer the digits themselves change.
            assertEquals("W០៥", SemesterWeeks.label(5, AppLanguage.KM))
        }
    }

    @Nested
    inner class HolidaysTest {
        private val sports = DayHoliday("Sports days", type = HolidayType.INSTITUTE)
        private val exams = DayHoliday("Final exams", type = HolidayType.EXAM_PERIOD)

        @Test
        fun `consecutive days of one holiday make one span, a gap or another holiday a new one`() {
            // The days are given out of date order, and the spans come out sorted. The three
            // sports days join into one span and the day without a holiday breaks the run. The
            // exam day starts its own span even though it directly follows a sports day.
            val spans = Holidays.spans(
                listOf(
                    day("2026-12-18", holiday = sports), day("2026-12-16", holiday = sports), day("2026-12-17", holiday = sports),
                    day("2026-12-19"), day("2026-12-20", holiday = sports), day("2026-12-21", holiday = exams),
                ),
            )
            assertEquals(
                listOf("2026-12-16".."2026-12-18", "2026-12-20".."2026-12-20", "2026-12-21".."2026-12-21"),
                spans.map { it.start.toString()..it.end.toString() },
            )
        }

        @Test
        fun `an exam period has its own week note`() {
            assertEquals(Res.string.timetable_exam_period_note, Holidays.weekNote(HolidayType.EXAM_PERIOD))
            assertEquals(Res.string.timetable_holiday_note, Holidays.weekNote(HolidayType.PUBLIC))
        }
    }
}
