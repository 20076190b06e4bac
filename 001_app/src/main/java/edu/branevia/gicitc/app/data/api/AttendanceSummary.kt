package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/** Per-offering attendance summary for a student. */
@Serializable
data class AttendanceSummary(
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    val rate: Double = 0.0,
    val minimumRate: Double = 0.0,
    val totalSessions: Int = 0,
    val present: Int = 0,
    val late: Int = 0,
    val absent: Int = 0,
    val excused: Int = 0,
    val atRisk: Boolean = false
)
