package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Solicitud de un estudiante para pasar de un equipo a otro dentro de un set.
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
