/*
 * Serializable destination with no arguments, declared as a single data-object instance.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SearchRoute
