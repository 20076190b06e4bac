/*
 * Pairs a course slug and chapter number with a payload string.
 */
package edu.branevia.gicitc.app.data.db

data class Chapter(
  val courseSlug: String,
  val number: Long,
  val payload: String,
)
