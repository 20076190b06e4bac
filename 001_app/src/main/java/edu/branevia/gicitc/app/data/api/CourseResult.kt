package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * The student's standing in one course. `gradePercent` is the student's
 * percentage average, or null when nothing in the course is graded yet.
 */
@Serializable
data class CourseResult(
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    /** Whole credits. */
    val credits: Int = 0,
    val gradePercent: Double? = null,
    val weighted: Boolean = false,
    val gradedItems: Int = 0,
    val totalItems: Int = 0,
    /** The student's attendance rate in this course, or null if none yet. */
    val attendanceRate: Double? = null,
    /** Whether the student's attendance puts them at risk in this course. */
    val atRisk: Boolean = false,
    /** The student's rank in this course. */
    val rank: Int? = null,
    /** Number of students ranked in this course. */
    val rankedCount: Int? = null,
    /** Exact, possibly fractional, credit value. */
    val creditsExact: Double? = null
) {
    /**
     * True exactly when gradePercent is present, so a course with nothing graded yet counts as
     * ungraded rather than as a 0% average. Callers can check this before reading gradePercent
     * instead of testing for null themselves.
     */
    val graded: Boolean get() = gradePercent != null

    /** The credit weight to use: exact credits if known, else whole credits. */
    val creditsValue: Double get() = creditsExact ?: credits.toDouble()
}
