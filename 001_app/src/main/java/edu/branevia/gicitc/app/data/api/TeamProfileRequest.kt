package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Student-initiated change request for a team's profile fields (display name
 * and/or logo).
 *
 * `logoUrl` is the proposed logo. `removeLogo` flags a request to clear the
 * team's logo. `name` is the proposed new display name.
 */
@Serializable
data class TeamProfileRequest(
    val id: Long,
    val teamId: Long = 0L,
    val teamName: String? = null,
    val studentUserId: Long? = null,
    val studentName: String? = null,
    val name: String? = null,
    val logoUrl: String? = null,
    val removeLogo: Boolean = false,
    val message: String? = null,
    val status: TeamRequestStatus = TeamRequestStatus.PENDING,
    @Serializable(with = InstantIsoSerializer::class)
    val createdAt: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val decidedAt: Instant? = null,
    val decisionNote: String? = null,
)
