package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * A commit described by its sha, timestamp, author and title.
 */
@Serializable
data class ProgressCommit(
    val sha: String = "",
    @Serializable(with = InstantIsoSerializer::class)
    val at: Instant? = null,
    val author: String? = null,
    val title: String? = null,
)
