package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Team set of one course offering, with its teams, the viewer's team marker
 * and the viewer's request.
 */
@Serializable
data class MyTeamSet(
    val setId: Long,
    val offeringId: Long = 0,
    val courseCode: String = "",
    val courseSlug: String? = null,
    val courseTitle: String = "",
    val groupName: String? = null,
    val termName: String? = null,
    val title: String = "",
    val requestsOpen: Boolean = false,
    /** Null when the viewer is not yet in a team for this set. */
    val myTeamId: Long? = null,
    val teams: List<Team> = emptyList(),
    /** The viewer's request for this set, or null when none exists. */
    val myRequest: TeamRequest? = null,
) {
    /** Team the viewer belongs to, if any (resolved from [myTeamId]). */
    val myTeam: Team? get() = teams.firstOrNull { it.id == myTeamId }

    /** The viewer's pending request, if any. */
    val pendingRequest: TeamRequest? get() = myRequest?.takeIf { it.status == TeamRequestStatus.PENDING }
}
