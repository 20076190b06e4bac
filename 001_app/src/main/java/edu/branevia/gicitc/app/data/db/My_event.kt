package edu.branevia.gicitc.app.data.db

/**
 * Events the user is registered for.
 */
data class My_event(
    val id: Long,
    val startsAt: Long,
    val payload: String,
)
