/*
 * Holds one announcement as decoded by kotlinx.serialization, with both timestamps read and
 * written through InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only id, title and publishedAt are required; any other missing key takes its default.
 */
@Serializable
data class Announcement(
    val id: Long,
    val title: String,
    val bodyHtml: String? = null,
    val bodyText: String? = null,
    val pinned: Boolean = false,
    @Serializable(with = InstantIsoSerializer::class) val publishedAt: Instant,
    @Serializable(with = InstantIsoSerializer::class) val expiresAt: Instant? = null,
    val link: String? = null,
)
