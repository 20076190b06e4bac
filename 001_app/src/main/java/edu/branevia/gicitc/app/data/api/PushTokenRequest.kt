/*
 * Serializable payload pairing a push token with its platform and device id.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val token: String,
    val platform: String,
    val deviceId: String,
)
