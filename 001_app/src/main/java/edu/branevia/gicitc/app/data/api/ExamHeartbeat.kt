/*
 * Serializable heartbeat whose check time defaults to null; InstantIsoSerializer handles the
 * Instant.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class ExamHeartbeat(
    @Serializable(InstantIsoSerializer::class)
    val checkedAt: Instant? = null
)
