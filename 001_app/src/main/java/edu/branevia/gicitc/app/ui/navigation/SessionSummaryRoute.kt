/*
 * Serializable destination keyed by sessionId; two instances are equal exactly when their ids
 * match.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SessionSummaryRoute(
    val sessionId: Long,
)
