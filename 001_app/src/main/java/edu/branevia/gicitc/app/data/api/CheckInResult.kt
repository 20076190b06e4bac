/*
 * Holds the outcome of a check-in as decoded by kotlinx.serialization; only accepted is required,
 * and every other field falls back to its default when absent.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class CheckInResult(
    val accepted: Boolean,
    val status: CheckInStatus? = null,
    val reason: CheckInReason? = null,
    val message: String = "",
    val sessionId: Long? = null,
    val courseTitle: String? = null,
    @Serializable(with = InstantIsoSerializer::class) val checkedInAt: Instant? = null,
)
