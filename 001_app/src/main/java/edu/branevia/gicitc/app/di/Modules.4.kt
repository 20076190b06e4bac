package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.AppController
import edu.branevia.gicitc.app.AppLock
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.api.ApiClients
import edu.branevia.gicitc.app.data.api.AuthApi
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.GicitcApiImpl
import edu.branevia.gicitc.app.data.api.GicitcAuthApi
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.data.auth.SessionEventBus
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionSignals
import edu.branevia.gicitc.app.data.auth.TokenStore
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.device.DeviceIdentity
import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.data.push.DeepLinkBus
import edu.branevia.gicitc.app.data.push.NoopPushTokenSource
import edu.branevia.gicitc.app.data.push.PushRegistrar
import edu.branevia.gicitc.app.data.push.PushTokenSource
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.AttendanceRepository
import edu.branevia.gicitc.app.data.repo.CheckInService
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.data.repo.TeacherRepository
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.feature.courses.DownloadControllerFactory
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.module.Module
import org.koin.core.module.dsl.new
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module

// Koin registrations of the shared module: every entry is a singleton in the root scope.
fun sharedModule(env: AppEnvironment): Module = module {
    // Returns the exact env passed to sharedModule, so all consumers share one environment.
    single { env }
    // Every get<Clock>() resolves here, so rebinding this line changes the time source for all of
    // them.
    single<Clock> { Clock.System }

    // One application-lifetime scope. SupervisorJob so one failed background job
    // doesn't cancel its siblings.
    single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    // --- Data layer ---
    singleOf(::UserPreferences)
    // Bound only as SessionSignals, so a constructor that asks for SessionEventBus itself will not
    // resolve; Koin matches the declared type.
    single<SessionSignals> { new(::SessionEventBus) }
    singleOf(::TokenStore)
    singleOf(::VersionGate)
    singleOf(::ApiClients)
    // Like SessionSignals, AuthApi and GicitcApi can be resolved only through their interface
    // types.
    single<AuthApi> { new(::GicitcAuthApi) }
    single<GicitcApi> { new(::GicitcApiImpl) }
    singleOf(::CacheStore)
    singleOf(::DeviceIdentity)

    // --- Repositories ---
    singleOf(::SessionManager)
    // Order in this block does not matter. Singles are built lazily on first get, and singleOf
    // resolves each constructor parameter by type at that moment. A missing binding therefore
    // fails only when the first dependent is created.
    singleOf(::CourseRepository)
    singleOf(::EventRepository)
    singleOf(::InboxRepository)
    singleOf(::AttendanceRepository)
    singleOf(::TeacherRepository)
    singleOf(::TimetableRepository)
    singleOf(::ResultsRepository)
    singleOf(::AbsenceRepository)
    singleOf(::TeachingRepository)
    singleOf(::DownloadRepository)
    singleOf(::DeviceRepository)
    singleOf(::CheckInService)

    // --- Services / features ---
    single { DownloadControllerFactory(get(), get(), get(), get(), get(), get(), get()) }
    // Every PushTokenSource consumer gets this one instance, so changing the implementation here
    // changes it for all of them.
    single<PushTokenSource> { NoopPushTokenSource() }
    singleOf(::PushRegistrar)
    singleOf(::DeepLinkBus)
    single { AppLock() }
    singleOf(::AppController)
}
