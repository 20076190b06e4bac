/*
 * Serializable device registration snapshot; every field has a default, so absent keys decode as
 * false or empty.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceStatus(
    val registered: Boolean = false,
    val deviceId: String = "",
    val platform: String = "",
    val model: String = "",
    val changeRequestStatus: String = ""
)
