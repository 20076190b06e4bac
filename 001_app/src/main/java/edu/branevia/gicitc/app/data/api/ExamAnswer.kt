package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Answer to a single exam question.
 * savedAt is (de)serialized with [InstantIsoSerializer].
 */
@Serializable
data class ExamAnswer(
    val questionId: Long,
    val selected: List<Int> = emptyList(),
    val text: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val savedAt: Instant? = null,
)
