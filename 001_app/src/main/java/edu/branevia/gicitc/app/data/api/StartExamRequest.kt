package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

/**
 * Payload to start an exam; no field has a default, so all are required.
 */
@Serializable
data class StartExamRequest(
    val deviceId: String,
    val platform: String,
    val appVersion: String,
    /** Tells the server whether this attempt will be proctored. */
    val proctoring: Boolean,
)
