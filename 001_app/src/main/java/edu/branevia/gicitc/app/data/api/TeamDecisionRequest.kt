/*
 * Serializable request with one optional note, which is null when absent from the input.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TeamDecisionRequest(
    val note: String? = null
)
