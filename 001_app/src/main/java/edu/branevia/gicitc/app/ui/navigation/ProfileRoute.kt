/*
 * Serializable route with no arguments, so its single object instance identifies the destination.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ProfileRoute
