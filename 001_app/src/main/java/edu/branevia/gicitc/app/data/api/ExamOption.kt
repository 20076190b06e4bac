/*
 * Serializable option with a required integer id; text may be omitted when decoding.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ExamOption(
    val id: Int,
    val text: String = ""
)
