/*
 * Holds a string key, a payload string and a Long update time.
 */
package edu.branevia.gicitc.app.data.db

data class Document(
  val key: String,
  val payload: String,
  val updatedAt: Long,
)
