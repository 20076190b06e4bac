/*
 * Holds one reason string that kotlinx.serialization can encode and decode.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RejectAbsenceRequest(
    val reason: String
)
