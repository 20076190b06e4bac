package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * One entry on the timetable, tied to the course offering it belongs to and, when known,
 * to a specific session.
 */
@Serializable
data class TimetableEntry(
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val teachers: List<String> = emptyList(),
    val startTime: String,
    val endTime: String,
    val room: String? = null,
    val kind: TimetableEntryKind = TimetableEntryKind.REGULAR,
    val sessionId: Long? = null,
    val mine: Boolean = false,
    val groupName: String? = null,
)
