/*
 * Serializable route without parameters; the data object form gives one shared instance and a
 * toString showing only its name.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object ResourcesRoute
