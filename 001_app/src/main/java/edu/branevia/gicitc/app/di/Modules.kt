package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.AppController
import edu.branevia.gicitc.app.AppLock
import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.data.push.DeepLinkBus
import edu.branevia.gicitc.app.data.push.PushRegistrar
import edu.branevia.gicitc.app.data.push.PushTokenSource
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.data.api.ApiClients
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.VersionGate
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionSignals
import edu.branevia.gicitc.app.data.auth.TokenRefresher
import edu.branevia.gicitc.app.data.auth.TokenStore
import edu.branevia.gicitc.app.data.cache.CacheStore
import edu.branevia.gicitc.app.data.device.DeviceIdentity
import edu.branevia.gicitc.app.data.repo.ExamProctorStore
import edu.branevia.gicitc.app.data.repo.ExamRepository
import edu.branevia.gicitc.app.data.repo.TeamPageRepository
import edu.branevia.gicitc.app.data.repo.TeamRepository
import edu.branevia.gicitc.app.data.repo.canProctorExams
import edu.branevia.gicitc.app.feature.exams.ExamEventsViewModel
import edu.branevia.gicitc.app.feature.exams.ExamPaperViewModel
import edu.branevia.gicitc.app.feature.teams.TeamBoardViewModel
import edu.branevia.gicitc.app.feature.teams.TeamPageViewModel
import edu.branevia.gicitc.app.feature.teams.TeamProjectViewModel
import edu.branevia.gicitc.app.feature.teams.TeamSetsViewModel
import edu.branevia.gicitc.app.platform.ProctorDevice
import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.platform.DeviceInfo

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/**
 * Shared (platform-agnostic) Koin module — singletons that have no platform dependency.
 * Platform-specific bindings (HttpEngine, Settings, SqlDriver…) are supplied by each
 * platform's module and injected via initApp(extraModules = listOf(platformModule)).
 *
 * Design rules:
 * - NO HttpEngine, Settings, SqlDriver, Activity, or Context here — those belong in
 *   per-platform modules and are injected through extraModules.
 * - Clock is registered here (pure Kotlin stdlib, `kotlin.time.Clock.System`) so
 *   testable components (TokenStore, CacheStore) can be constructed without
 *   platform-specific code.
 * - All singletons are single{} to guarantee a single instance per application instance.
 *
 * Network layer:
 * - ApiClients builds the auth and api HttpClient instances that share a TokenStore.
 * - TokenRefresher is created through a factory so ApiClients can hand it its own AuthApi.
 * - AuthApi is registered separately so SessionManager can call auth endpoints directly.
 * - GicitcApi sits on top of the api HttpClient for type-safe data calls.
 */
fun sharedModule(env: AppEnvironment): Module = module {

    // The environment passed to initApp.
    single { env }

    // Clock for cache staleness and token expiry.
    single<Clock> { Clock.System }

    // Application-scoped CoroutineScope for SessionManager background work.
    single { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    // UserPreferences — user settings backed by the platform Settings.
    single { UserPreferences(settings = get(), deviceInfo = get()) }

    // SessionSignals — shared by TokenRefresher, GicitcApi and SessionManager.
    single { SessionSignals() }

    // TokenStore — token cache backed by SecureStore.
    single { TokenStore(secureStore = get(), clock = get()) }

    // VersionGate — checks the running build against the environment.
    single { VersionGate(env = get()) }

    // ApiClients coordinates the auth and api HttpClient instances via a TokenStore bridge.
    // HttpClientEngine is platform-provided.
    single {
        // Resolved once here so the lambdas below close over these singletons instead of calling
        // get() later.
        val preferences = get<UserPreferences>()
        val tokens = get<TokenStore>()
        val signals = get<SessionSignals>()
        // The factory hands each TokenRefresher the AuthApi that ApiClients builds, plus the same
        // TokenStore and SessionSignals every other component uses.
        ApiClients(
            engine          = get(),
            env             = get(),
            tokens          = tokens,
            refresherFactory = { authApi -> TokenRefresher(
                authApi        = authApi,
                tokens         = tokens,
                signals        = signals
            ) },
            language        = { preferences.effectiveLanguage.value },
            versionGate     = get(),
        )
    }

    // AuthApi — auth endpoints, taken from ApiClients.
    // Registered separately so SessionManager can call it directly without going through the api client.
    single { get<ApiClients>().authApi }

    // GicitcApi — type-safe data endpoint wrappers over the clients.api HttpClient.
    single { GicitcApi(api = get<ApiClients>().api, sessionSignals = get()) }

    // CacheStore — SQLDelight cache. Takes SqlDriver from the per-platform module via get().
    single { CacheStore(driver = get(), clock = get()) }

    // DeviceIdentity — built from SecureStore and the platform machine id.
    single { DeviceIdentity(secureStore = get(), machineId = get<DeviceInfo>().machineId) }

    // SessionManager — central auth coordinator; owns session lifecycle and state transitions.
    single {
        // Resolving SessionManager builds ApiClients first, because both AuthApi and GicitcApi
        // come from it. Singletons are created on first get(), so the order of definitions here
        // does not matter.
        SessionManager(
            authApi        = get(),
            api            = get(),
            tokens         = get(),
            signals        = get(),
            preferences    = get(),
            cache          = get(),
            deviceIdentity = get(),
            scope          = get(),
        )
    }

    // Services that start with the app (their factory functions are below).
    single { createDownloadRepository(this, it) }
    single { createDeviceRepository(this, it) }
    single { createPushTokenSource(this, it) }
    single { createPushRegistrar(this, it) }
    single { createDeepLinkBus(this, it) }
    single { createAppLock(this, it) }
    single { createAppController(this, it) }
    single { ExamProctorStore(get(), get()) }

    // ── exams and teams ──
    single { TeamRepository(get(), get()) }
    single { TeamPageRepository(get(), get()) }
    single {
        // canProctorExams runs only once, when ExamRepository is first requested. The flag stays
        // fixed for the life of this singleton, so later device or environment changes are not
        // seen.
        ExamRepository(
            get(),
            get(),
            get(),
            get(),
            // Whether this device and environment may proctor exams.
            canProctorExams(get(), get()),
            get(),
        )
    }
}

/**
 * ViewModel-specific Koin module — registers the ViewModels.
 * Loaded alongside sharedModule and the platform modules in initApp.
 */
val viewModelModule = module {
    // viewModel, unlike single, gives each ViewModel owner its own instance. The shared
    // dependencies inside it stay singletons.
    viewModel(definition = RootViewModelFactory())
    viewModel(definition = SignInViewModelFactory())
    viewModel(definition = ChangePasswordViewModelFactory())

    // ── exams ──
    viewModel(definition = ExamsViewModelFactory())
    viewModel { p -> examPaperViewModel(this, p) }
    viewModel { p -> examEventsViewModel(this, p) }

    // ── teams ──
    viewModel(definition = MyTeamsViewModelFactory())
    viewModel { p -> teamSetsViewModel(this, p) }
    viewModel { p -> teamBoardViewModel(this, p) }
    viewModel { p -> teamPageViewModel(this, p) }
    viewModel { p -> teamProjectViewModel(this, p) }
}

/**
 * Initialises Koin for the application and starts the AppController.
 *
 * @param env         The AppEnvironment to register.
 * @param extraModules Platform-specific modules to merge (HttpEngine, Settings, SqlDriver, …).
 * @param config      Optional additional Koin configuration block.
 * @return the started KoinApplication.
 */
fun initApp(
    env: AppEnvironment,
    extraModules: List<Module> = emptyList(),
    config: KoinApplication.() -> Unit = {},
): KoinApplication {
    // startKoin sets up a global context, so initApp must run only once per process. A second call
    // fails because Koin is already started.
    val koinApp = startKoin {
        // config runs before the modules are registered, so platform setup it applies is in place
        // before any definition loads.
        config()
        // Platform modules must supply HttpClientEngine, Settings, SqlDriver, the secure store and
        // DeviceInfo. They load after the shared and view-model modules, so under Koin's default
        // override setting a definition in extraModules (a test's, say) replaces a shared one.
        modules(listOf(sharedModule(env), viewModelModule) + extraModules)
    }
    // Start lifecycle now that all modules are registered — safe to construct ApiClients/SessionManager.
    koinApp.koin.get<AppController>().start()
    return koinApp
}

// Koin factory functions that build the download, device, check-in, push, deep link,
// lock and app controller objects from the Koin scope.

private fun createDownloadRepository(koinScope: Scope, params: ParametersHolder): DownloadRepository =
    DownloadRepository(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get())

private fun createDeviceRepository(koinScope: Scope, params: ParametersHolder): DeviceRepository =
    DeviceRepository(koinScope.get(), koinScope.get(), koinScope.get(), koinScope.get())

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

// View-model factories of the exams and teams screens: ids come from the Koin parameters by
// position, dependencies from the scope.

private fun examPaperViewModel(scope: Scope, p: ParametersHolder) = ExamPaperViewModel(
    examId = p.component1<Long>(),
    exams = scope.get(),
    clock = scope.get(),
    device = scope.getOrNull<ProctorDevice>(),
)

private fun examEventsViewModel(scope: Scope, p: ParametersHolder) =
    ExamEventsViewModel(examId = p.component1<Long>(), exams = scope.get())

private fun teamSetsViewModel(scope: Scope, p: ParametersHolder) =
    TeamSetsViewModel(offeringId = p.component1<Long>(), teams = scope.get())

/**
 * Order is offeringId, then setId. Both are Long, so a swapped pair still resolves and loads the
 * wrong set.
 */
private fun teamBoardViewModel(scope: Scope, p: ParametersHolder) =
    TeamBoardViewModel(offeringId = p.component1<Long>(), setId = p.component2<Long>(), teams = scope.get())

private fun teamPageViewModel(scope: Scope, p: ParametersHolder) =
    TeamPageViewModel(teamId = p.component1<Long>(), pages = scope.get())

/**
 * teamId comes first and projectId second. Swapping them passes the type check unnoticed.
 */
private fun teamProjectViewModel(scope: Scope, p: ParametersHolder) =
    TeamProjectViewModel(teamId = p.component1<Long>(), projectId = p.component2<Long>(), pages = scope.get())
