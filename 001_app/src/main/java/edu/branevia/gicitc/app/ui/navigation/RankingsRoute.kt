/*
 * Serializable route with no arguments; being a data object, it has one instance and its toString
 * prints just its name.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object RankingsRoute
