/*
 * Holds one project record decoded with kotlinx.serialization, including links, visibility and its
 * latest progress summary.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Only id lacks a default, so every other key may be absent from the payload.
 */
@Serializable
data class PageProject(
    val id: Long,
    val title: String = "",
    val description: String? = null,
    val descriptionHtml: String? = null,
    val descriptionImages: List<String> = emptyList(),
    val repoUrl: String? = null,
    val demoUrl: String? = null,
    val publicPage: Boolean = false,
    val webPath: String = "",
    val editedBy: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val updatedAt: Instant? = null,
    val latestProgress: ProgressSummary? = null,
)
