/*
 * Serializable summary of one term's scores; every field has a default, so keys absent from the
 * input still decode.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MyScores(
    val termId: Long? = null,
    val termName: String? = null,
    val averagePercent: Double? = null,
    val scores: List<ScoreLine> = emptyList(),
    val attendanceRate: Double? = null,
)
