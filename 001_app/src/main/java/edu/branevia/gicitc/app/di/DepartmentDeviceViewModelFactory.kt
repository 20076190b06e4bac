/*
 * Builds a DepartmentDeviceViewModel for a Koin definition by resolving GicitcApi, DeviceIdentity
 * and DeviceInfo from the given scope.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.device.DeviceIdentity
import edu.branevia.gicitc.app.feature.admin.DepartmentDeviceViewModel
import edu.branevia.gicitc.app.platform.DeviceInfo
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/** Department-device claim — top-level factory. */
class DepartmentDeviceViewModelFactory :
    Function2<Scope, ParametersHolder, DepartmentDeviceViewModel> {
    /**
     * Each get uses no qualifier and no parameters, and the incoming parameters are never
     * forwarded.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): DepartmentDeviceViewModel =
        DepartmentDeviceViewModel(
            scope.get<GicitcApi>(null, null),
            scope.get<DeviceIdentity>(null, null),
            scope.get<DeviceInfo>(null, null),
        )
}
