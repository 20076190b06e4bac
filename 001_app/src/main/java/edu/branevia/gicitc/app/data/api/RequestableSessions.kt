/*
 * Models a serializable payload that pairs requestable sessions with day counts and optional
 * ISO-8601 date bounds.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON with missing keys still decodes, giving 0, null or an
 * empty list.
 */
@Serializable
data class RequestableSessions(
    val daysBack: Int = 0,
    val daysAhead: Int = 0,
    val from: @Serializable(with = LocalDateIso8601Serializer::class) LocalDate? = null,
    val to: @Serializable(with = LocalDateIso8601Serializer::class) LocalDate? = null,
    val sessions: List<RequestableSession> = emptyList(),
)
