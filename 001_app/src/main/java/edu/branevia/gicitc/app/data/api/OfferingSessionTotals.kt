package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/** Per-offering aggregate session counts. */
@Serializable
data class OfferingSessionTotals(
    val offeringId: Long,
    val courseCode: String = "",
    val courseTitle: String = "",
    val groupName: String? = null,
    @Serializable(LocalDateIso8601Serializer::class) val termStartsOn: LocalDate? = null,
    @Serializable(LocalDateIso8601Serializer::class) val termEndsOn: LocalDate? = null,
    val counts: SessionCounts = SessionCounts(),
)
