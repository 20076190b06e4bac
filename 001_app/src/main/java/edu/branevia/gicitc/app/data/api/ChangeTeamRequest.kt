/*
 * Pairs a team id with a message text as one value that kotlinx.serialization can encode and
 * decode.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChangeTeamRequest(val teamId: Long, val message: String)
