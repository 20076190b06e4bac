package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant

/**
 * An exam as returned by the API. [status]/[attemptId]/[startedAt]/[deadline]/[submittedAt]/
 * [resultsReleased]/[score] describe the student's own attempt, when there is one.
 */
@Serializable
data class Exam(
    val id: Long,
    val offeringId: Long = 0,
    val courseCode: String = "",
    val courseSlug: String? = null,
    val courseTitle: String = "",
    val groupName: String? = null,
    val title: String = "",
    val instructions: String? = null,
    val durationMinutes: Int = 0,
    val questionCount: Int = 0,
    val maxScore: Double = 0.0,
    @Serializable(with = InstantIsoSerializer::class)
    val opensAt: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val closesAt: Instant? = null,
    val room: String? = null,
    val deviceRequired: Boolean = false,
    val proctoring: ExamProctoring = ExamProctoring.NONE,
    val startPhoto: Boolean = false,
    val seat: String? = null,
    // Status as last reported by the server. Use statusAt(now) instead of reading this directly.
    val status: ExamStatus = ExamStatus.UPCOMING,
    val attemptId: Long? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val startedAt: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val deadline: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val submittedAt: Instant? = null,
    val resultsReleased: Boolean = false,
    val score: Double? = null,
    // Server's own clock, as ISO-8601; null when the server did not send it.
    @Serializable(with = InstantIsoSerializer::class)
    val serverTime: Instant? = null,
) {
    val proctored: Boolean get() = proctoring != ExamProctoring.NONE

    /**
     * Derives the status locally against [now], so the exam goes
     * `upcoming → open/in_progress → missed/submitted` as soon as [now] crosses an
     * `opensAt`/`closesAt`/`deadline` boundary, without waiting for fresh data from the
     * server.
     */
    fun statusAt(now: Instant): ExamStatus = when (status) {
        ExamStatus.UPCOMING, ExamStatus.OPEN -> when {
            // closesAt is checked first, so a closed window counts as MISSED even when opensAt is
            // null or still in the future. With neither bound set, the server's status stands.
            closesAt != null && now >= closesAt -> ExamStatus.MISSED
            opensAt != null && now < opensAt -> ExamStatus.UPCOMING
            // Reached only when opensAt has passed and closesAt is null or still ahead.
            opensAt != null -> ExamStatus.OPEN
            else -> status
        }
        // Once the deadline is reached, the attempt is shown as SUBMITTED. A null deadline leaves
        // it IN_PROGRESS indefinitely.
        ExamStatus.IN_PROGRESS ->
            if (deadline != null && now >= deadline) ExamStatus.SUBMITTED
            else ExamStatus.IN_PROGRESS
        // Submitted and missed are final, so [now] cannot move them back.
        ExamStatus.SUBMITTED, ExamStatus.MISSED -> status
    }

    /** True when this exam should render above the rest with a time pill: opens within 24
     * hours, or is open/in-progress — never for anything submitted or missed. Uses the
     * same [now]-local status as [statusAt]. */
    fun soon(now: Instant): Boolean = when (statusAt(now)) {
        // The 24-hour bound is inclusive. With opensAt at 10:00, a now of 10:00 the previous day
        // gives true and 09:59 gives false. A null opensAt gives false.
        ExamStatus.UPCOMING -> opensAt?.let { (it - now) <= 24.hours } ?: false
        ExamStatus.OPEN, ExamStatus.IN_PROGRESS -> true
        ExamStatus.SUBMITTED, ExamStatus.MISSED -> false
    }
}
