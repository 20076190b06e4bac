package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Typed navigation key for a project screen inside a team.
 * Carries both the team and project ids.
 */
@Serializable
data class TeamProjectRoute(val teamId: Long, val projectId: Long)
