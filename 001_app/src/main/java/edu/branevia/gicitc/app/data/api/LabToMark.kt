package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * One lab that contains waiting submissions.
 *
 * [waitingCount] is the number of submissions still waiting in the lab.
 * [oldestSubmittedAt] is the earliest submission time among them.
 */
@Serializable
data class LabToMark(
    val labId: Long,
    val offeringId: Long = 0,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    val termName: String? = null,
    val title: String = "",
    val chapterNumber: Int? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val dueAt: Instant? = null,
    val published: Boolean = true,
    val waitingCount: Int = 0,
    @Serializable(with = InstantIsoSerializer::class)
    val oldestSubmittedAt: Instant? = null,
    val url: String = "",
    val submissions: List<WaitingSubmission> = emptyList()
)
