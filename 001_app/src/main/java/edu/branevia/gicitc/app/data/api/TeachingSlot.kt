package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * One teaching slot of a course offering: its weekday, times, room and the weeks it runs.
 */
@Serializable
data class TeachingSlot(
    val slotId: Long,
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String = "",
    val termName: String = "",
    val dayOfWeek: Int,
    val startTime: String,
    val endTime: String,
    val room: String? = null,
    val weeks: SlotWeeks = SlotWeeks.ALL,
)
