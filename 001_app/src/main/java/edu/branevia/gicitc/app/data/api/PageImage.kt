package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant

import kotlinx.serialization.Serializable

/** One image on a page, with its URL and a markdown snippet referencing it. */
@Serializable
data class PageImage(
    val id: Long,
    val url: String = "",
    val markdown: String = "",
    val size: Long = 0,
    @Serializable(with = InstantIsoSerializer::class)
    val createdAt: Instant? = null,
    val used: Boolean = false,
)
