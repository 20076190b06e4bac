/*
 * Serializable attendance entry for one session, with both timestamps encoded and decoded through
 * InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Only sessionId and startsAt are required; when other fields are missing, status defaults to
 * NONE, checkedInAt, method and note to null, and corrected to false.
 */
@Serializable
data class AttendanceRecord(
    val sessionId: Long,
    @Serializable(with = InstantIsoSerializer::class)
    val startsAt: Instant,
    val status: AttendanceStatus = AttendanceStatus.NONE,
    @Serializable(with = InstantIsoSerializer::class)
    val checkedInAt: Instant? = null,
    val method: CheckInMethod? = null,
    val corrected: Boolean = false,
    val note: String? = null,
)
