package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateSerializer
import kotlinx.serialization.Serializable

/**
 * Day is sent as an ISO date string or null; time is plain text, defaulting to 23:59.
 */
@Serializable
data class MemberEditsRequest(
    @Serializable(with = LocalDateSerializer::class)
    val day: LocalDate? = null,
    val time: String = "23:59"
)
