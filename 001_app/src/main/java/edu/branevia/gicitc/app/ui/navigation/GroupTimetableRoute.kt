/*
 * Stateless serializable data object; decoding it yields the one existing instance, not a new one.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object GroupTimetableRoute
