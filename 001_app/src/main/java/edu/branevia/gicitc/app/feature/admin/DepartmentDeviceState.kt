package edu.branevia.gicitc.app.feature.admin

import edu.branevia.gicitc.app.data.api.DepartmentDevice
import edu.branevia.gicitc.app.data.api.UiError

/** UI state for registering this device as a department device. */
data class DepartmentDeviceState(
    val deviceId: String = "",
    val loading: Boolean = true,
    val device: DepartmentDevice? = null,
    val label: String = "",
    val saving: Boolean = false,
    val error: UiError? = null,
)
