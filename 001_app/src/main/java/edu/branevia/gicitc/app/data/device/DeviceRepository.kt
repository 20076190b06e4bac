/*
 * Sends device registration and change requests to the API, each built from the same identity ID,
 * platform API name and model. register also records the server's answer in the
 * other-device-registered preference, so that flag reflects the latest known result once the call
 * returns; status passes straight through to the API.
 */
package edu.branevia.gicitc.app.data.device

import edu.branevia.gicitc.app.data.api.DeviceChangeRequest
import edu.branevia.gicitc.app.data.api.DeviceRegistrationRequest
import edu.branevia.gicitc.app.data.api.DeviceRegistrationResult
import edu.branevia.gicitc.app.data.api.DeviceStatus
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.platform.DeviceInfo

class DeviceRepository(
    private val api: GicitcApi,
    private val identity: DeviceIdentity,
    private val deviceInfo: DeviceInfo,
    private val preferences: UserPreferences,
) {
    val deviceId: String get() = identity.deviceId()

    suspend fun register(): DeviceRegistrationResult {
        val response = api.registerDevice(
            DeviceRegistrationRequest(
                deviceId = identity.deviceId(),
                platform = deviceInfo.platform.apiName,
                model = deviceInfo.model,
            ),
        )
        val result = response.result
        // REGISTERED or ALREADY_REGISTERED clears the flag and OTHER_DEVICE_REGISTERED sets it;
        // UNKNOWN leaves the earlier value untouched.
        when (result) {
            DeviceRegistrationResult.REGISTERED,
            DeviceRegistrationResult.ALREADY_REGISTERED -> preferences.setOtherDeviceRegistered(false)

            DeviceRegistrationResult.OTHER_DEVICE_REGISTERED -> preferences.setOtherDeviceRegistered(true)
            DeviceRegistrationResult.UNKNOWN -> {}
        }
        return result
    }

    suspend fun status(): DeviceStatus = api.deviceStatus()

    suspend fun requestChange(reason: String) {
        api.requestDeviceChange(
            DeviceChangeRequest(
                deviceId = identity.deviceId(),
                platform = deviceInfo.platform.apiName,
                model = deviceInfo.model,
                reason = reason.trim(),
            ),
        )
    }
}
