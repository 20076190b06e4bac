/*
 * Serializable request body holding a project description with repository and demo URLs, none
 * optional.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class MemberProjectRequest(
    val description: String,
    val repoUrl: String,
    val demoUrl: String
)
