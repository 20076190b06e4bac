package edu.branevia.gicitc.app.data.db

/**
 * Cached event with its start time kept as a column next to the payload.
 */
data class Event(
    val id: Long,
    val startsAt: Long,
    val payload: String,
)
