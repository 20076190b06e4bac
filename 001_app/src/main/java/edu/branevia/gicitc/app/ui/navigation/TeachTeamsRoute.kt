package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Teacher teams route.
 */
@Serializable
data object TeachTeamsRoute
