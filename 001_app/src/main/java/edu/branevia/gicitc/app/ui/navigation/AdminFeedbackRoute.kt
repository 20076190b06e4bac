package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Admin: mga feedback. */
@Serializable
data object AdminFeedbackRoute
