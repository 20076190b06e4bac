/*
 * Holds a course slug, a payload string and a Long update time.
 */
package edu.branevia.gicitc.app.data.db

data class Course_detail(
  val slug: String,
  val payload: String,
  val updatedAt: Long,
)
