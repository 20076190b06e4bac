package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.ExamQuestion
import edu.branevia.gicitc.app.data.api.UiError
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * The whole mounted-paper UI: the loaded paper (or its failure), every answer the student has
 * made, the per-question pending flags, the save and submit errors, and the deadline as an
 * absolute instant.
 *
 * Answers are keyed by question id and hold [PaperAnswer]s.
 */
data class PaperState(
    val phase: PaperPhase = PaperPhase.Loading,
    val title: String = "",
    val instructions: String? = null,
    val questions: List<ExamQuestion> = emptyList(),
    /** Current answer per question id. A blank answer may be present; absence and blankness
     *  both read as "not answered". */
    val answers: Map<Long, PaperAnswer> = emptyMap(),
    /** Ids of questions whose answer is not yet saved. */
    val pending: Set<Long> = emptySet(),
    /** Why saving answers failed, when it did. */
    val saveError: UiError? = null,
    /** Why the submit failed, when it did. */
    val submitError: UiError? = null,
    /** Instant the paper is due; null when there is no deadline. */
    val deadline: Instant? = null,
    /** Added to the device clock to line it up with the server clock. */
    val clockOffset: Duration = Duration.ZERO,
    /** The paper is proctored. */
    val proctored: Boolean = false,
    /** A photo is required before the paper starts. */
    val startPhotoRequired: Boolean = false,
) {
    /**
     * Time left = deadline − (phone clock + [clockOffset]), never negative. Null when there is
     * no deadline.
     */
    fun remaining(phoneNow: kotlin.time.Instant): Duration? =
        deadline?.let { (it - (phoneNow + clockOffset)).coerceAtLeast(Duration.ZERO) }

    /** A question counts as answered when it has an answer that is not blank. */
    fun answered(questionId: Long): Boolean = answers[questionId]?.blank == false

    /** How many questions are answered. */
    val answeredCount: Int get() = questions.count { answered(it.id) }

    /** How many questions are not answered. */
    val unansweredCount: Int get() = questions.size - answeredCount
}
