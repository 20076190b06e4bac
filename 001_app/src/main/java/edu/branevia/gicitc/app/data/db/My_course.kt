package edu.branevia.gicitc.app.data.db

/**
 * A course offering the user is enrolled in, with the user's role and the term.
 */
data class My_course(
    val offeringId: Long,
    val courseSlug: String,
    val role: String,
    val currentTerm: Long,
    /** Sort position of the row. */
    val position: Long,
    val payload: String,
)
