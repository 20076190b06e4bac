/*
 * Holds one absence request as kotlinx.serialization decodes it. It pairs the student's reason and
 * the decision outcome with the session and course they concern, and its Instant fields pass
 * through InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Only id and the two session instants lack defaults, so decoding fails when any of them is
 * missing. Every other absent key takes its shown default, such as PENDING status, SCHEDULED
 * session state or null decision fields.
 */
@Serializable
data class AbsenceRequest(
    val id: Long,
    val sessionId: Long = 0,
    val offeringId: Long = 0,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    @Serializable(InstantIsoSerializer::class) val sessionStartsAt: Instant,
    @Serializable(InstantIsoSerializer::class) val sessionEndsAt: Instant,
    val sessionState: SessionState = SessionState.SCHEDULED,
    val sessionCancelled: Boolean = false,
    val studentUserId: Long = 0,
    val studentName: String = "",
    val studentNameKm: String? = null,
    val studentId: String? = null,
    val exchange: Boolean = false,
    val reason: String = "",
    val status: AbsenceRequestStatus = AbsenceRequestStatus.PENDING,
    @Serializable(InstantIsoSerializer::class) val createdAt: Instant? = null,
    @Serializable(InstantIsoSerializer::class) val decidedAt: Instant? = null,
    val decidedByName: String? = null,
    val decisionNote: String? = null,
    val attendanceStatus: AttendanceStatus? = null,
)
