package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Team board for a group set under an offering. */
@Serializable
data class TeamBoardRoute(val offeringId: Long, val setId: Long)
