/*
 * Declares a serializable value whose only field, setId, is a required Long.
 */
package edu.branevia.gicitc.app.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class MyTeamSetRoute(
    val setId: Long,
)
