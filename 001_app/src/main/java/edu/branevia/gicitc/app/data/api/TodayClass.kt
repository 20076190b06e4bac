/*
 * Holds one class meeting as a kotlinx-serializable record, with start and end instants converted
 * through InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Fields with defaults may be absent when decoding, but offeringId, startsAt and endsAt have none
 * and must be present.
 */
@Serializable
data class TodayClass(
    val sessionId: Long? = null,
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val room: String? = null,
    @Serializable(with = InstantIsoSerializer::class) val startsAt: Instant,
    @Serializable(with = InstantIsoSerializer::class) val endsAt: Instant,
    val checkInOpen: Boolean = false,
    val requiresLocation: Boolean = false,
    val myStatus: AttendanceStatus? = null,
    val groupName: String? = null,
    val extra: Boolean = false
)
