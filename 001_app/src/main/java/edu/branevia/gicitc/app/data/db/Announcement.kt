/*
 * Holds an announcement's id, pinned value, publish time and payload string.
 */
package edu.branevia.gicitc.app.data.db

data class Announcement(
  val id: Long,
  val pinned: Long,
  val publishedAt: Long,
  val payload: String,
)
