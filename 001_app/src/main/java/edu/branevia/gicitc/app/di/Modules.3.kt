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

private fun createCheckInService(koinScope: Scope, params: ParametersHolder): CheckInService {
    // Both are resolved once when the service is built, so the lambdas below hold these instances
    // and do not look them up again on each check-in.
    val api = koinScope.get<GicitcApi>()
    val identity = koinScope.get<DeviceIdentity>()
    // The service calls the API through a suspend callback and reads the device id lazily.
    return CheckInService({ request -> api.checkIn(request) }, { identity.deviceId() })
}

private fun createDownloadControllerFactory(koinScope: Scope, params: ParametersHolder): DownloadControllerFactory =
    DownloadControllerFactory(koinScope.get(), koinScope.get(), koinScope.get())
