package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** Detalyeng-anunsyo. */
@Serializable
data class AnnouncementRoute(val id: Long)
