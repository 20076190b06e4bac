/*
 * Declares a serializable singleton with no fields, so it serializes without data.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MyResultsRoute
