/*
 * Holds one taught session as a serializable record, with attendance counts and an outcome string
 * from which two derived flags are read.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Only date, startsAt and endsAt lack defaults, so decoding needs them present.
 */
@Serializable
data class TaughtSession(
    val sessionId: Long? = null,
    val offeringId: Long = 0,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    val room: String? = null,
    val date: LocalDate,
    @Serializable(with = InstantIsoSerializer::class)
    val startsAt: Instant,
    @Serializable(with = InstantIsoSerializer::class)
    val endsAt: Instant,
    val extra: Boolean = false,
    val outcome: String = "UPCOMING",  // UPCOMING, HELD, NOT_HELD, CANCELLED
    val studentCount: Int = 0,
    val presentCount: Int = 0,
    val lateCount: Int = 0,
) {
    val held: Boolean get() = outcome == "HELD"
    /**
     * UPCOMING or any unlisted outcome leaves both held and missed false.
     */
    val missed: Boolean get() = outcome == "NOT_HELD" || outcome == "CANCELLED"
}
