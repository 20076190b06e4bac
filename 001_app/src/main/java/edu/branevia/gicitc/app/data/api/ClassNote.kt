/*
 * Holds one class note's text fields and update time as a serializable data class.
 */
package edu.branevia.gicitc.app.data.api

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so keys absent from the input decode without error.
 */
@Serializable
data class ClassNote(
    val points: String? = null,
    val lastSlide: String? = null,
    val nextPoints: String? = null,
    @Serializable(with = InstantIsoSerializer::class) val updatedAt: Instant? = null,
)
