/*
 * Row shape for an attendance detail select: its payload and last update time.
 */
package edu.branevia.gicitc.app.data.db

data class SelectAttendanceDetail(
    val payload: String,
    val updatedAt: Long,
)
