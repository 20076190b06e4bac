package edu.branevia.gicitc.app.feature.home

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
