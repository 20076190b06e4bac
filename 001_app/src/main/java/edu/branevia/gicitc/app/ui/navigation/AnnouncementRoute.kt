package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** One announcement in full. */
@Serializable
data class AnnouncementRoute(val id: Long)
