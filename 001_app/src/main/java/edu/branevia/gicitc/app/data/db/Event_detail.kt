package edu.branevia.gicitc.app.data.db

/**
 * Event detail payloads keyed by event id, with the time they were last updated.
 */
data class Event_detail(
    val id: Long,
    val payload: String,
    val updatedAt: Long,
)
