package edu.branevia.gicitc.app.data.db

/**
 * In-app notification.
 *
 * [read] is stored as a number; [payload] holds the serialized notification.
 */
data class Notification(
    val id: Long,
    val createdAt: Long,
    val read: Long,
    val payload: String,
)
