/*
 * Serializable reply holding an id and a status, each defaulted when missing from decoded input.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceChangeResponse(
    val id: Long = 0,
    val status: String = ""
)
