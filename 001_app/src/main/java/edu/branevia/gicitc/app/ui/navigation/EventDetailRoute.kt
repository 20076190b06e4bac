/*
 * Serializable value carrying a single Long id; two instances are equal when ids match.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class EventDetailRoute(val id: Long)
