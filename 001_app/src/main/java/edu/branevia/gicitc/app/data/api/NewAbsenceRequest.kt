/*
 * Pairs a list of session ids with a single reason; neither field has a default, so both must be
 * present to decode.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class NewAbsenceRequest(
    val sessionIds: List<Long>,
    val reason: String,
)
