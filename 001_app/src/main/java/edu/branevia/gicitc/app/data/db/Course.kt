/*
 * Holds a course slug, its position value and a payload string.
 */
package edu.branevia.gicitc.app.data.db

data class Course(
  val slug: String,
  val position: Long,
  val payload: String,
)
