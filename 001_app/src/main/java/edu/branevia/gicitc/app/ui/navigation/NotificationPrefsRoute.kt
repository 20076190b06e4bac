/*
 * Declares a serializable singleton carrying no arguments; equality is trivially by identity.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object NotificationPrefsRoute
