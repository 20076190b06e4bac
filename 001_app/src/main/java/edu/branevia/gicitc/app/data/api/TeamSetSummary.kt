package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Summary of one team set.
 */
@Serializable
data class TeamSetSummary(
    val setId: Long,
    val title: String = "",
    val published: Boolean = false,
    val requestsOpen: Boolean = false,
    val teamCount: Int = 0,
    /** Students that currently are in any team of this set. */
    val assigned: Int = 0,
    /** Total number of students. */
    val studentCount: Int = 0,
    val pendingRequests: Int = 0,
    @Serializable(with = InstantIsoSerializer::class)
    val createdAt: Instant? = null,
)
