package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** A teacher's decisions on absence requests. */
@Serializable
data object AbsenceDecisionsRoute
