/*
 * Holds one live quiz as a kotlinx.serialization model, where decoding requires only id and every
 * other field falls back to its default.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * An absent startedAt decodes to null, and a present one is read through InstantIsoSerializer.
 */
@Serializable
data class LiveQuiz(
    val id: Long,
    val courseSlug: String = "",
    val courseTitle: String = "",
    val chapterNumber: Int = 0,
    val title: String = "",
    val offeringId: Long = 0,
    @Serializable(with = InstantIsoSerializer::class) val startedAt: Instant? = null,
    val status: String = "",
    val joinUrl: String = "",
)
