/*
 * Pairs an offering id with a payload string and a Long update time.
 */
package edu.branevia.gicitc.app.data.db

data class Attendance_detail(
  val offeringId: Long,
  val payload: String,
  val updatedAt: Long,
)
