package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A student's submission as delivered by the API.
 */
@Serializable
data class WaitingSubmission(
    val submissionId: Long,
    val studentUserId: Long = 0,
    val studentName: String = "",
    val studentId: String? = null,
    val exchange: Boolean = false,
    val version: Int = 1,
    /** Serialized as an ISO timestamp through [InstantIsoSerializer]. */
    @Serializable(with = InstantIsoSerializer::class)
    val submittedAt: Instant? = null,
    val late: Boolean = false,
    val url: String = ""
)
