package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only sessionId, startsAt and endsAt must be present when decoding; any other missing field takes
 * its default, so a missing state reads as SCHEDULED and a missing requestable as false.
 */
@Serializable
data class RequestableSession(
    val sessionId: Long,
    val offeringId: Long = 0,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val startsAt: Instant,
    @Serializable(with = InstantIsoSerializer::class)
    val endsAt: Instant,
    val state: SessionState = SessionState.SCHEDULED,
    val myStatus: AttendanceStatus? = null,
    /** Id of this student's request for the session, null when they have none. */
    val requestId: Long? = null,
    /** Status of [requestId]'s request; null when there is none. */
    val requestStatus: AbsenceRequestStatus? = null,
    /** Whether a new request can be made for this session. */
    val requestable: Boolean = false,
    /** Why this session cannot be requested, if given. */
    val blockedReason: String? = null,
)
