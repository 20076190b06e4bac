package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.AppController
import edu.branevia.gicitc.app.AppLock
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.device.DeviceIdentity
import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.data.push.DeepLinkBus
import edu.branevia.gicitc.app.data.push.PushRegistrar
import edu.branevia.gicitc.app.data.push.PushTokenSource
import edu.branevia.gicitc.app.data.repo.CheckInService
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.feature.courses.DownloadControllerFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

// Koin factory functions that build the download, device, check-in, push, deep link,
// lock and app controller objects from the Koin scope.

private fun createDownloadRepository(koinScope: Scope, params: ParametersHolder): DownloadRepository =
    DownloadRepository(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get())

private fun createDeviceRepository(koinScope: Scope, params: ParametersHolder): DeviceRepository =
    DeviceRepository(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get())

private fun createCheckInService(koinScope: Scope, params: ParametersHolder): CheckInService {
    // Both are resolved once when the service is built, so the lambdas below hold these instances
    // and do not look them up again on each check-in.
    val api = koinScope.get<GicitcApi>()
    val identity = koinScope.get<DeviceIdentity>()
    // The service calls the API through a suspend callback and reads the device id lazily.
    return CheckInService({ request -> api.checkIn(request) }, { identity.deviceId })
}

private fun createDownloadControllerFactory(koinScope: Scope, params: ParametersHolder): DownloadControllerFactory =
    DownloadControllerFactory(koinScope.get(), koinScope.get(), koinScope.get())

private fun createPushTokenSource(koinScope: Scope, params: ParametersHolder): PushTokenSource =
    PushTokenSource()

private fun createPushRegistrar(koinScope: Scope, params: ParametersHolder): PushRegistrar =
    PushRegistrar(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get())

/**
 * Built with no dependencies, so nothing here ties it to other objects in the scope.
 */
private fun createDeepLinkBus(koinScope: Scope, params: ParametersHolder): DeepLinkBus =
    DeepLinkBus()

private fun createAppLock(koinScope: Scope, params: ParametersHolder): AppLock =
    AppLock(koinScope.get(), koinScope.get(), koinScope.get())

/**
 * Each get() takes its type from the constructor parameter in that position, so adding or retyping
 * a parameter needs a matching Koin definition, or resolution fails when this controller is
 * created.
 */
private fun createAppController(koinScope: Scope, params: ParametersHolder): AppController =
    AppController(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get())
