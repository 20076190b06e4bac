/*
 * Holds a check-in payload: a token or code, the device id and an optional location.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * The location and accuracy fields default to null, so callers can build a request without a
 * position.
 */
@Serializable
data class CheckInRequest(
    val token: String?,
    val code: String?,
    val deviceId: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val accuracyMeters: Double? = null,
)
