/*
 * Holds one resource entry for kotlinx.serialization: only id, title and url must be present, and
 * every other field takes its default when missing from the input.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Resource(
    val id: Long,
    val title: String,
    val summary: String? = null,
    val category: ResourceCategory = ResourceCategory.OTHER,
    val kind: LinkKind = LinkKind.LINK,
    val url: String,
    val fileName: String? = null,
    val size: Long? = null,
    @Serializable(with = InstantIsoSerializer::class) val updatedAt: Instant? = null,
)
