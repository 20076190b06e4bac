/*
 * Serializable enum of the two TeamSplit values, encoded by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class TeamSplit { TEAMS, SIZE }
