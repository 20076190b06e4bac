package edu.branevia.gicitc.app.feature.exams

import edu.branevia.gicitc.app.data.api.UiError
import kotlin.time.Instant

/**
 * Where the paper is in its lifecycle: loading, failed to load, open for answering, being
 * submitted, or submitted.
 */
sealed interface PaperPhase {
    /** The paper is loading. */
    data object Loading : PaperPhase

    /** The paper could not be loaded. */
    data class Failed(val error: UiError) : PaperPhase

    /** The paper is editable. */
    data object Open : PaperPhase

    /**
     * The paper is being handed in. [timeUp] marks a submit triggered by the deadline rather
     * than by the student.
     */
    data class Submitting(val timeUp: Boolean = false) : PaperPhase

    /**
     * The paper has been handed in. [at] is the submission instant, when known; [timeUp] marks
     * a submit triggered by the deadline, and [byTeacher] one made on the teacher's side.
     */
    data class Submitted(
        val at: Instant? = null,
        val timeUp: Boolean = false,
        val byTeacher: Boolean = false,
    ) : PaperPhase
}
