/*
 * Possible outcomes of registering a device, read by constant name.
 */
package edu.branevia.gicitc.app.data.api

import kotlinx.serialization.Serializable

@Serializable
enum class DeviceRegistrationResult {
    REGISTERED,
    ALREADY_REGISTERED,
    OTHER_DEVICE_REGISTERED,
    /**
     * Default that DeviceRegistrationResponse takes when the reply omits its result.
     */
    UNKNOWN
}
