/*
 * Holds one user's attendance entry, decoded from and encoded to serialized form, with the
 * check-in time handled by InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * When decoding, every field except userId and name may be absent and takes its default: status
 * becomes NONE, exchange false, and the rest null.
 */
@Serializable
data class LiveRecord(
    val userId: Long,
    val name: String,
    val studentId: String? = null,
    val status: AttendanceStatus = AttendanceStatus.NONE,
    @Serializable(with = InstantIsoSerializer::class)
    val checkedInAt: Instant? = null,
    val method: CheckInMethod? = null,
    val note: String? = null,
    val exchange: Boolean = false,
    val homeInstitution: String? = null,
    val nameKm: String? = null,
    val absenceRequest: AbsenceRequestStatus? = null,
)
