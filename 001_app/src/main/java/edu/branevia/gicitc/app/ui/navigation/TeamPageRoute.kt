package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Typed navigation key for a team page. The route carries the
 * team id as a [Long].
 */
@Serializable
data class TeamPageRoute(val teamId: Long)
