/*
 * Registration reply; when the result field is absent, decoding yields UNKNOWN.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationResponse(
    val result: DeviceRegistrationResult = DeviceRegistrationResult.UNKNOWN
)
