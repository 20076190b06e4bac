/*
 * Immutable pair of a sync key string and its updatedAt Long.
 */
package edu.branevia.gicitc.app.data.db

data class Sync_state(
    val key: String,
    val updatedAt: Long
)
