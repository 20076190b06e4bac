/*
 * Serializable data carrying a project's title, description, two URLs and a public-page flag.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ProjectRequest(
    val title: String,
    val description: String,
    val repoUrl: String,
    val demoUrl: String,
    val publicPage: Boolean
)
