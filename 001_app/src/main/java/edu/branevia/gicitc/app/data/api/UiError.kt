/*
 * Pairs an ErrorMessage with optional detail text, which defaults to null.
 */
package edu.branevia.gicitc.app.data.api

data class UiError(
  val message: ErrorMessage,
  val detail: String? = null,
)
