package edu.branevia.gicitc.app.proctor

import edu.branevia.gicitc.app.data.api.ExamEventKind

/**
 * One thing the proctor noticed.
 */
data class ProctorFlag(
    val kind: ExamEventKind,
    /** How sure the proctor is, if known. */
    val score: Float? = null,
    /** What was seen, for anybody reading the log. */
    val detail: String? = null,
)
