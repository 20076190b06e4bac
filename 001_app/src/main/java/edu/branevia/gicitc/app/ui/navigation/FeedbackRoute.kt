/*
 * Serializable singleton with no properties, so encoding it writes no field values at all.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object FeedbackRoute
