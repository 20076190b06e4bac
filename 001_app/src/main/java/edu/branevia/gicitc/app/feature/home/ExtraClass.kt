package edu.branevia.gicitc.app.feature.home

import edu.branevia.gicitc.app.data.api.GroupWeek
import edu.branevia.gicitc.app.data.api.TimetableEntryKind
import kotlinx.datetime.LocalDate

/**
 * An extra class held on [date], with the course, time, room and group it carries
 * like a regular class, plus its [dayOfWeek].
 */
data class ExtraClass(
    val date: LocalDate,
    val dayOfWeek: Int,
    val startTime: String,
    val endTime: String,
    val offeringId: Long,
    val courseCode: String,
    val courseTitle: String,
    val groupName: String?,
    val room: String?,
)

/** The extra classes of [week], in day order, each carrying its day's date. */
internal fun extraClassesOf(week: GroupWeek): List<ExtraClass> = week.days.flatMap { day ->
    day.entries.filter { it.kind == TimetableEntryKind.EXTRA }.map {
        ExtraClass(day.date, day.dayOfWeek, it.startTime, it.endTime, it.offeringId, it.courseCode, it.courseTitle, it.groupName, it.room)
    }
}
