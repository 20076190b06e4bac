package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * One attempt on an exam. Only [id] is required on the wire; every other
 * field falls back to its default when omitted.
 *
 * [submittedAt]/[submittedBy] stay null while the attempt is in progress.
 */
@Serializable
data class ExamAttempt(
    /** The attempt's id. */
    val id: Long,
    /** The exam this attempt belongs to. */
    val examId: Long = 0L,
    val title: String = "",
    val instructions: String? = null,
    val status: ExamAttemptStatus = ExamAttemptStatus.IN_PROGRESS,
    @Serializable(with = InstantIsoSerializer::class)
    val startedAt: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val deadline: Instant? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val submittedAt: Instant? = null,
    val submittedBy: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val serverTime: Instant? = null,
    /** How this exam is proctored; [ExamProctoring.NONE] is an ordinary exam. */
    val proctoring: ExamProctoring = ExamProctoring.NONE,
    val startPhotoRequired: Boolean = false,
    val questions: List<ExamQuestion> = emptyList(),
    val answers: List<ExamAnswer> = emptyList()
) {
    /** True once the attempt's status is [ExamAttemptStatus.SUBMITTED]. */
    val submitted: Boolean get() = status == ExamAttemptStatus.SUBMITTED

    /** True when any proctoring mode other than [ExamProctoring.NONE] applies. */
    val proctored: Boolean get() = proctoring != ExamProctoring.NONE
}
