/*
 * Serializable class-note payload for one offering and date; start is required, while the other
 * three text fields may be null.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

@Serializable
data class ClassNoteRequest(
    val offeringId: Long,
    val date: LocalDate,
    val start: String,
    val points: String?,
    val lastSlide: String?,
    val nextPoints: String?
)
