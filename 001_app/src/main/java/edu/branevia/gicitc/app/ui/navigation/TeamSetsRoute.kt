package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/**
 * Typed navigation key for the Team Sets screen.
 * Carries the offering id whose sets are shown.
 */
@Serializable
data class TeamSetsRoute(val offeringId: Long)
