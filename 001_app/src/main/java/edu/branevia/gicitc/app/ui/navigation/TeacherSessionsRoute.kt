package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Teacher sessions route. */
@Serializable
data object TeacherSessionsRoute
