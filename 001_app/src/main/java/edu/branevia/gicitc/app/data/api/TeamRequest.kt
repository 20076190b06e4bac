package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A student's request to move from one team to another within a set.
 */
@Serializable
data class TeamRequest(
    val id: Long,
    val setId: Long = 0L,
    val studentUserId: Long = 0L,
    val studentName: String? = null,
    val fromTeamId: Long? = null,
    val fromTeamName: String? = null,
    val toTeamId: Long = 0L,
    val toTeamName: String? = null,
    val message: String = "",
    val status: TeamRequestStatus = TeamRequestStatus.PENDING,
    @Serializable(with = InstantIsoSerializer::class) val createdAt: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class) val decidedAt: Instant? = null,
    val decisionNote: String? = null
)
