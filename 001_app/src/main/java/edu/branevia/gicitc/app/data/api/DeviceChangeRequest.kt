/*
 * Serializable record of a device change: id, platform, reason and an optional model.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceChangeRequest(
    val deviceId: String,
    val platform: String,
    val model: String?,
    val reason: String
)
