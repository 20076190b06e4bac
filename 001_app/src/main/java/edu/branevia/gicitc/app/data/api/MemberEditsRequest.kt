/*
 * Serializable request body pairing an optional ISO-8601 date with a time string.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Day defaults to null and time to 23:59 if not supplied.
 */
@Serializable
data class MemberEditsRequest(
    @Serializable(with = LocalDateIso8601Serializer::class)
    val day: LocalDate? = null,
    val time: String = "23:59"
)
