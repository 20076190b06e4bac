package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Teaching teachers route. */
@Serializable
data object TeachingTeachersRoute
