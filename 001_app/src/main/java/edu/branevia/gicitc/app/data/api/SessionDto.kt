/*
 * Serializable record of one class session: its schedule, state, attendance counts and, after a
 * time change, the originally planned slot. Instants pass through InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Only id, offeringId, startsAt and endsAt lack defaults, so a payload missing any of them fails
 * to decode.
 */
@Serializable
data class SessionDto(
    val id: Long,
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    val room: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val startsAt: Instant,
    @Serializable(with = InstantIsoSerializer::class)
    val endsAt: Instant,
    val state: SessionState = SessionState.SCHEDULED,
    @Serializable(with = InstantIsoSerializer::class)
    val opensAt: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val closesAt: Instant? = null,
    val codeEnabled: Boolean = false,
    val geofence: Boolean = false,
    val studentCount: Int = 0,
    val presentCount: Int = 0,
    val lateCount: Int = 0,
    val rollCallAllowed: Boolean = false,
    val pendingAbsenceRequests: Int = 0,
    // Time-change audit: the originally planned slot, set when the session time was changed.
    @Serializable(with = InstantIsoSerializer::class)
    val plannedStartsAt: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val plannedEndsAt: Instant? = null,
    val timeChangeReason: TimeChangeReason? = null,
    val timeChangeNote: String? = null,
) {
    /**
     * True only when both planned bounds are present; one alone counts as unchanged, and the
     * reason and note are not checked.
     */
    val timeChanged: Boolean get() = plannedStartsAt != null && plannedEndsAt != null
}
