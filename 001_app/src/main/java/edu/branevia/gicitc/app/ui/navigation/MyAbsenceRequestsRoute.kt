package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** A student's absence requests. */
@Serializable
data object MyAbsenceRequestsRoute
