package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * A single anti-cheat event recorded during an exam, with the review decision and, if the
 * student contested it, the contest details.
 */
@Serializable
data class ExamEvent(
    val id: Long,
    val kind: ExamEventKind = ExamEventKind.OTHER,
    @Serializable(with = InstantIsoSerializer::class) val at: Instant? = null,
    /** Question number the event was tied to. */
    val question: Int? = null,
    val detail: String? = null,
    val photoUrl: String? = null,
    /** "NO_PROBLEM" | "CHEATING" | null. */
    val decision: String? = null,
    val decisionNote: String? = null,
    @Serializable(with = InstantIsoSerializer::class) val contestedAt: Instant? = null,
    val contestMessage: String? = null,
) {
    /**
     * Exact, case-sensitive match, so a null decision (unreviewed) or any other string leaves both
     * cleared and cheating false.
     */
    val cleared: Boolean get() = decision == "NO_PROBLEM"
    /**
     * Never true together with cleared, since decision holds one value.
     */
    val cheating: Boolean get() = decision == "CHEATING"
}
