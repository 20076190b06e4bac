/*
 * Declares a stateless serializable singleton; every reference is the same instance.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MyTeamsRoute
