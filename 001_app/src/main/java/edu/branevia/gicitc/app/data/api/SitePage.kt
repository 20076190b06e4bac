package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * One editable page, identified by its slug, with its body as HTML.
 */
@Serializable
data class SitePage(
    val slug: String,
    val title: String,
    val bodyHtml: String = "",
    @Serializable(with = InstantIsoSerializer::class) val updatedAt: Instant? = null,
)
