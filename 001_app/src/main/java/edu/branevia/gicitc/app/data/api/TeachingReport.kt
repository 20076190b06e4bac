/*
 * Holds one teacher's taught sessions and counts for a period, plus a list of teacher choices.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Only period lacks a default, so decoded input must always supply it.
 */
@Serializable
data class TeachingReport(
    val teacherId: Long = 0,
    val teacherName: String = "",
    val period: TeachingPeriod,
    val sessions: List<TaughtSession> = emptyList(),
    val counts: TeachingCounts = TeachingCounts(),
    val teachers: List<TeacherChoice> = emptyList(),
)
