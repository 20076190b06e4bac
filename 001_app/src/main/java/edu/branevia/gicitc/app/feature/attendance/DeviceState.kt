/*
 * Immutable screen state for device binding, which DeviceViewModel replaces by copy as status
 * loads and requests complete.
 */
package edu.branevia.gicitc.app.feature.attendance

import edu.branevia.gicitc.app.data.api.DeviceStatus
import edu.branevia.gicitc.app.data.api.UiError

/**
 * loading starts true since the view model loads status on creation; sent stays true after a
 * successful change request.
 */
data class DeviceState(
    val status: DeviceStatus? = null,
    val thisDeviceId: String = "",
    val loading: Boolean = true,
    val sending: Boolean = false,
    val sent: Boolean = false,
    val error: UiError? = null,
)
