/*
 * Serializable registration request body with a device's id, platform and optional model.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationRequest(
    val deviceId: String,
    val platform: String,
    val model: String?
)
