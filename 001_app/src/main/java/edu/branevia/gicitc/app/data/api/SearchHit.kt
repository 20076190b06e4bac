/*
 * Serializable search result that needs title and url when decoding; the other fields may be
 * omitted, and updatedAt goes through InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SearchHit(
    val type: String = "",
    val title: String,
    val snippet: String? = null,
    val url: String,
    @Serializable(with = InstantIsoSerializer::class) val updatedAt: Instant? = null,
)
