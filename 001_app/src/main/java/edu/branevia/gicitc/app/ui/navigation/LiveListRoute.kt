/*
 * Serializable route whose Long sessionId is required, since it has no default.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LiveListRoute(val sessionId: Long)
