/*
 * Serializable destination with no arguments; unlike SessionSummaryRoute it names no particular
 * session.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SessionTotalsRoute
