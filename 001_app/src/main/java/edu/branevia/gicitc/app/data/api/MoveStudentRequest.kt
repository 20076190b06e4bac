/*
 * Serializable request body carrying a student user id and a nullable team id.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MoveStudentRequest(
    val studentUserId: Long,
    val teamId: Long?
)
