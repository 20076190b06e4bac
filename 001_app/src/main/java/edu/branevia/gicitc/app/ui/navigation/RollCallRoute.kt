/*
 * Serializable destination that carries one sessionId, encoded and restored by
 * kotlinx.serialization.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class RollCallRoute(
    val sessionId: Long,
)
