package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Admin: the feedback users sent. */
@Serializable
data object AdminFeedbackRoute
