/*
 * Serializable argument-free route; as a data object it is a single instance, so any two
 * references to it are equal.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object ReleaseNotesRoute
