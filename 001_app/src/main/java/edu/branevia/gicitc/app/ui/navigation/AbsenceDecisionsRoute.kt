package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Mga pasya sa pagliban. */
@Serializable
data object AbsenceDecisionsRoute
