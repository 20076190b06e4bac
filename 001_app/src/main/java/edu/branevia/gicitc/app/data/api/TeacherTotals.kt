/*
 * Serializable per-user totals; when decoding, any missing field except userId takes its default.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TeacherTotals(
    val userId: Long,
    val name: String = "",
    val offerings: Int = 0,
    val counts: TeachingCounts = TeachingCounts(),
)
