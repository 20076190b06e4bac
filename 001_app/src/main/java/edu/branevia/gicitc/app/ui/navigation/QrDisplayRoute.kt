/*
 * Serializable route that carries one Long session id; data class equality means two routes with
 * the same id are equal.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class QrDisplayRoute(val sessionId: Long)
