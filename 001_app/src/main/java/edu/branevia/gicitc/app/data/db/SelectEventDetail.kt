/*
 * Immutable value holding an event-detail payload string with its updatedAt Long.
 */
package edu.branevia.gicitc.app.data.db

data class SelectEventDetail(
    val payload: String,
    val updatedAt: Long
)
