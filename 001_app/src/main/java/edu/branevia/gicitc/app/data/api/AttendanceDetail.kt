/*
 * Pairs an attendance summary with its records, which decode as empty when absent.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AttendanceDetail(
    val summary: AttendanceSummary,
    val records: List<AttendanceRecord> = emptyList(),
)
