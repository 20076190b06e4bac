package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

/** The ticket for the event [eventId]. */
@Serializable
data class TicketRoute(val eventId: Long)
