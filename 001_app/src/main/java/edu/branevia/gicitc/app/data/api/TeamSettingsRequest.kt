/*
 * Serializable request body holding a team name and a public-page flag.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TeamSettingsRequest(val name: String, val publicPage: Boolean)
