/*
 * Describes one lab as kotlinx serialization decodes it, with both timestamps read through
 * InstantIsoSerializer.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Only labId has no default, so input lacking it fails to decode.
 */
@Serializable
data class PageLab(
    val labId: Long,
    val title: String = "",
    @Serializable(with = InstantIsoSerializer::class)
    val dueAt: Instant? = null,
    val published: Boolean = true,
    val status: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val submittedAt: Instant? = null,
    val submissionId: Long? = null,
)
