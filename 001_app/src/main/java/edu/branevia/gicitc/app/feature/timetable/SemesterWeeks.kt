package edu.branevia.gicitc.app.feature.timetable

import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/**
 * Which week of the semester a calendar week is: week 1 is the week containing [termStartsOn].
 *
 * Yields null when the term dates are missing or reversed, or when the week does not overlap the
 * term at all.
 */
object SemesterWeeks {

    fun semesterWeek(weekStart: LocalDate, termStartsOn: LocalDate?, termEndsOn: LocalDate?): Int? {
        if (termStartsOn == null || termEndsOn == null || termEndsOn < termStartsOn) return null
        val monday = mondayOf(weekStart)
        // The week overlaps the term when its Sunday is on or after the start and its Monday is on
        // or before the end.
        if (monday.plus(6, DateTimeUnit.DAY) < termStartsOn || monday > termEndsOn) return null
        // Counting from the term's Monday, a week 14 days later gives 14 / 7 + 1 = 3.
        return mondayOf(termStartsOn).daysUntil(monday) / 7 + 1
    }

    /** "W12", with Khmer digits in Khmer. */
    fun label(week: Int, language: AppLanguage): String {
        // Week 5 gives "W05". Weeks of 100 or more are not padded.
        val english = "W" + week.toString().padStart(2, '0')
        return if (language == AppLanguage.KM) DateFormats.khmerDigits(english) else english
    }
}
