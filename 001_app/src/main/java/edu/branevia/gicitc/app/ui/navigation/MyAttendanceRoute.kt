/*
 * Declares a serializable singleton that carries no arguments or state.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MyAttendanceRoute
