/*
 * Holds an optional version, an optional date and a list of note lines, all serializable.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input lacking any key still decodes.
 */
@Serializable
data class ReleaseNote(
    val version: String? = null,
    val date: LocalDate? = null,
    val notes: List<String> = emptyList()
)
