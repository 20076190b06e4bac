package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** One score row, either for an item or for a remark. */
@Serializable
data class ScoreLine(
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val kind: ScoreKind = ScoreKind.CLASSWORK,
    val itemId: Long? = null,
    val remarkId: Long? = null,
    val title: String = "",
    @Serializable(with = LocalDateIso8601Serializer::class)
    val date: LocalDate? = null,
    val score: Double = 0.0,
    val maxScore: Double? = null,
    val weight: Double? = null,
    val percent: Double? = null,
    val feedback: String? = null,
    @Serializable(with = InstantIsoSerializer::class)
    val gradedAt: Instant? = null,
    val link: String? = null,
)
