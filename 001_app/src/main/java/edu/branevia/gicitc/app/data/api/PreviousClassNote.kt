/*
 * Serializable record of one earlier class: its date, start time and notes.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Decoding requires only date; other fields missing from input take their defaults.
 */
@Serializable
data class PreviousClassNote(
    val date: LocalDate,
    val startTime: String = "",
    val lastSlide: String? = null,
    val nextPoints: String? = null
)
