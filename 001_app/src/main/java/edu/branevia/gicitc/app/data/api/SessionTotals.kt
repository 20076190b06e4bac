package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Per-offering and overall session totals for a term.
 */
@Serializable
data class SessionTotals(
    val termId: Long? = null,
    val termName: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val asOf: Instant? = null,
    val offerings: List<OfferingSessionTotals> = emptyList(),
    val total: SessionCounts = SessionCounts(),
)
