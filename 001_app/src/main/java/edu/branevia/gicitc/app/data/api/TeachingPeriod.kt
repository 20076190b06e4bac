/*
 * Serializable date range with a kind label; kind falls back to "WEEK" when absent, but from and
 * to must be present.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class TeachingPeriod(
    val kind: String = "WEEK",
    val from: LocalDate,
    val to: LocalDate,
)
