/*
 * Immutable pair of a notification payload string and a read value.
 */
package edu.branevia.gicitc.app.data.db

data class SelectNotifications(
    val payload: String,
    val read: Long
)
