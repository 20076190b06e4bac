/*
 * Field-free serializable singleton; being a data object, it gets a readable toString and equals.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ExamsRoute
