package edu.branevia.gicitc.app.feature.timetable

import edu.branevia.gicitc.app.data.api.DayHoliday
import kotlinx.datetime.LocalDate

/** A maximal run of consecutive days covered by the same holiday. */
data class HolidaySpan(val start: LocalDate, val end: LocalDate, val holiday: DayHoliday)
