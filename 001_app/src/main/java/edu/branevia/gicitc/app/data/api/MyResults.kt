/*
 * Holds one term's results as a kotlinx.serialization model, covering the course list, average,
 * credit totals, ranking and attendance.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when a key is absent, and nullable values
 * stay null instead of zero.
 */
@Serializable
data class MyResults(
    val termId: Long = 0, val termName: String = "",
    val courses: List<CourseResult> = emptyList(),
    val averagePercent: Double? = null,
    val gradedCredits: Int = 0,
    val totalCredits: Int = 0,
    // exact credit sums
    val gradedCreditsExact: Double? = null,
    val totalCreditsExact: Double? = null,
    val rankingsShown: Boolean = false,
    val overallRank: Int? = null,
    val overallRankedCount: Int? = null,
    val overallRankStatus: OverallRankStatus? = null,
    val rankGroup: String? = null,
    val rankYearLevel: Int? = null,
    val attendanceRate: Double? = null,
)
