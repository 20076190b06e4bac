/*
 * Holds one section's team board as decoded from JSON, with defaults on every field but setId so
 * absent keys still decode. Teams, unassigned members and requests arrive as nested lists. The
 * membersEditUntil instant goes through InstantIsoSerializer, and teamOf searches the teams list.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** Student view of their section's team board. */
@Serializable
data class TeamBoard(
    val setId: Long,
    val offeringId: Long = 0,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    val termName: String? = null,
    val title: String = "",
    val published: Boolean = false,
    val requestsOpen: Boolean = false,
    val attendanceTaken: Boolean = false,
    val day: kotlinx.datetime.LocalDate? = null,
    val absentCount: Int = 0,
    val studentCount: Int = 0,
    val teams: List<Team> = emptyList(),
    val unassigned: List<TeamMember> = emptyList(),
    val requests: List<TeamRequest> = emptyList(),
    val profileRequests: List<TeamProfileRequest> = emptyList(),
    /** Until when teams may edit their own members; null when not set. */
    @Serializable(with = InstantIsoSerializer::class)
    val membersEditUntil: Instant? = null,
    val progressWeekday: Int? = null,
    val progressAutoRelease: Boolean = false,
    val progressModel: String? = null,
) {
    /**
     * Scans teams in list order and returns the first whose members contain userId, so a duplicate
     * listing resolves to the earlier team. Returns null when teams is empty or the user is only
     * in unassigned.
     */
    fun teamOf(userId: Long): Team? = teams.firstOrNull { t -> t.members.any { it.userId == userId } }
}
