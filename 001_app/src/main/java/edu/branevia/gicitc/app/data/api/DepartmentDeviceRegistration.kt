/*
 * Serializable device registration payload with no defaults, so every field must be supplied.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DepartmentDeviceRegistration(
    val deviceId: String,
    val label: String,
    val platform: String,
)
