/*
 * Holds an offering id, a position value and a payload string.
 */
package edu.branevia.gicitc.app.data.db

data class Attendance_summary(
  val offeringId: Long,
  val position: Long,
  val payload: String,
)
