/*
 * Property-free serializable data object, so every reference to it is the same instance.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
