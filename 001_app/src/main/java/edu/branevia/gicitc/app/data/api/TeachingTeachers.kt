/*
 * Holds per-teacher totals and an overall count for one teaching period.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Missing teachers or total fields decode to their empty defaults.
 */
@Serializable
data class TeachingTeachers(val period: TeachingPeriod, val teachers: List<TeacherTotals> = emptyList(), val total: TeachingCounts = TeachingCounts())
