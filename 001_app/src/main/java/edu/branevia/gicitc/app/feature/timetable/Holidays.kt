package edu.branevia.gicitc.app.feature.timetable

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.ui.graphics.vector.ImageVector
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.localized
import edu.branevia.gicitc.app.data.api.DayHoliday
import edu.branevia.gicitc.app.data.api.Holiday
import edu.branevia.gicitc.app.data.api.HolidayType
import edu.branevia.gicitc.app.data.api.TimetableDay
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.exam_period
import edu.branevia.gicitc.app.resources.exam_period_description
import edu.branevia.gicitc.app.resources.holiday
import edu.branevia.gicitc.app.resources.holiday_description
import edu.branevia.gicitc.app.resources.holiday_type_institute
import edu.branevia.gicitc.app.resources.holiday_type_international
import edu.branevia.gicitc.app.resources.holiday_type_public
import edu.branevia.gicitc.app.resources.home_exam_period_today
import edu.branevia.gicitc.app.resources.home_holiday_today
import edu.branevia.gicitc.app.resources.teacher_exam_period_day
import edu.branevia.gicitc.app.resources.teacher_holiday_day
import edu.branevia.gicitc.app.resources.timetable_exam_period_note
import edu.branevia.gicitc.app.resources.timetable_holiday_note
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import org.jetbrains.compose.resources.StringResource

/**
 * Display-side handling of holidays and exam periods: titles, labels, descriptions, icons and
 * colours, branched by [HolidayType].
 */
object Holidays {

    /** The holiday's display title for [language], falling back to the other translation. */
    fun title(holiday: DayHoliday, language: AppLanguage): String =
        localized(holiday.title.ifBlank { holiday.titleKm ?: "" }, holiday.titleKm, language)

    /**
     * Goes through the DayHoliday form so both overloads share one fallback rule.
     */
    fun title(holiday: Holiday, language: AppLanguage): String = title(holiday.asDayHoliday, language)

    /** Label for a holiday type. A null type is a plain holiday. */
    fun typeLabel(type: HolidayType?): StringResource = when (type) {
        // Every type except EXAM_PERIOD shares the holiday texts, swatch and icon below. Only this
        // label tells them apart.
        null -> Res.string.holiday
        HolidayType.PUBLIC -> Res.string.holiday_type_public
        HolidayType.INTERNATIONAL -> Res.string.holiday_type_international
        HolidayType.INSTITUTE -> Res.string.holiday_type_institute
        HolidayType.EXAM_PERIOD -> Res.string.exam_period
    }

    /** True for exam periods. */
    fun isExamPeriod(type: HolidayType?): Boolean = type == HolidayType.EXAM_PERIOD

    /** Holiday / exam-period "today" text for Home. */
    fun todayText(type: HolidayType?): StringResource =
        if (isExamPeriod(type)) Res.string.home_exam_period_today else Res.string.home_holiday_today

    /** Holiday / exam-period day text for the teacher timetable. */
    fun dayText(type: HolidayType?): StringResource =
        if (isExamPeriod(type)) Res.string.teacher_exam_period_day else Res.string.teacher_holiday_day

    /** Timetable week note for a holiday or exam period. */
    fun weekNote(type: HolidayType?): StringResource =
        if (isExamPeriod(type)) Res.string.timetable_exam_period_note else Res.string.timetable_holiday_note

    /** Description text for a holiday type. */
    fun description(type: HolidayType?): StringResource =
        if (isExamPeriod(type)) Res.string.exam_period_description else Res.string.holiday_description

    /** Colour swatch for a holiday type. */
    fun swatch(type: HolidayType?): GroupColors.Swatch =
        if (isExamPeriod(type)) GroupColors.examPeriod else GroupColors.holiday

    /**
     * The icon for a holiday type: exam periods get a note icon, and everything else, including
     * null, gets a celebration icon.
     */
    fun icon(type: HolidayType?): ImageVector =
        if (isExamPeriod(type)) Icons.Filled.EditNote else Icons.Filled.Celebration

    /** The holiday a given day falls on, if any. */
    fun on(date: LocalDate, holidays: List<Holiday>): Holiday? =
        holidays.firstOrNull { it.date == date }

    /**
     * Maximal runs of consecutive days sharing the same holiday, in date order. Days without a
     * holiday are skipped.
     */
    fun spans(days: List<TimetableDay>): List<HolidaySpan> {
        val spans = mutableListOf<HolidaySpan>()
        // Sort first so that input order cannot split a run. Example: holiday days 3, 4, 5 and 7
        // give spans 3–5 and 7–7.
        days.sortedBy { it.date }.forEach { day ->
            val holiday = day.holiday ?: return@forEach
            val last = spans.lastOrNull()
            // Extend only when the holiday is equal under == and the day directly follows the
            // span's end. A gap day or a different holiday starts a new span. A repeated date also
            // starts a new one-day span.
            if (last != null && last.holiday == holiday &&
                last.end.plus(1, DateTimeUnit.DAY) == day.date
            ) {
                // HolidaySpan is immutable, so the last span is replaced by a copy with a later
                // end.
                spans[spans.lastIndex] = last.copy(end = day.date)
            } else {
                spans += HolidaySpan(day.date, day.date, holiday)
            }
        }
        return spans
    }
}
