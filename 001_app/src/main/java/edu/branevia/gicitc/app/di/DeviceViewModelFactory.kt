/*
 * Koin definition that builds a DeviceViewModel from the DeviceRepository found in the given scope
 * and ignores any supplied parameters.
 */
package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.feature.attendance.DeviceViewModel

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal class DeviceViewModelFactory : (Scope, ParametersHolder) -> DeviceViewModel {
    /**
     * A fresh view model is returned on every call.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): DeviceViewModel =
        DeviceViewModel(
            devices = scope.get<DeviceRepository>(),
        )
}
