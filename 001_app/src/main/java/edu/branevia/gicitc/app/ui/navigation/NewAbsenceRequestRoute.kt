/*
 * Declares a serializable singleton with no parameters to supply or serialize.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object NewAbsenceRequestRoute
