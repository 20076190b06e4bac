/*
 * Holds one project team's page as decoded by kotlinx.serialization: every field but teamId has a
 * default, so a payload that omits them still decodes, and both timestamps go through
 * InstantIsoSerializer. The getters below derive flags from access and profileRequest.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/** A project-team page. */
@Serializable
data class TeamPage(
    val teamId: Long,
    val setId: Long = 0,
    val offeringId: Long = 0,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    val termName: String? = null,
    val setTitle: String = "",
    val setPublished: Boolean = false,
    val name: String = "",
    val logoUrl: String? = null,
    val colour: Int = 0,
    val publicPage: Boolean = false,
    val webPath: String = "",
    val access: TeamAccess = TeamAccess.PUBLIC,
    val canEditAbout: Boolean = false,
    val canEditProjects: Boolean = false,
    @Serializable(with = InstantIsoSerializer::class)
    val membersEditUntil: Instant? = null,
    val members: List<PageMember> = emptyList(),
    val about: String? = null,
    val aboutHtml: String? = null,
    val aboutImages: List<String> = emptyList(),
    val aboutEditedBy: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val aboutUpdatedAt: Instant? = null,
    val projects: List<PageProject> = emptyList(),
    val labs: List<PageLab>? = null,
    val profileRequest: TeamProfileRequest? = null,
    val images: List<PageImage>? = null,
) {
    /**
     * True only for TEACHER access, so under the PUBLIC default both this and member are false.
     */
    val teacher get() = access == TeamAccess.TEACHER
    val member get() = access == TeamAccess.MEMBER
    /**
     * Null both when no request exists and when its status is anything but PENDING.
     */
    val pendingProfileRequest get() = profileRequest?.takeIf { it.status == TeamRequestStatus.PENDING }
}
