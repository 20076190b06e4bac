package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.AppController
import edu.branevia.gicitc.app.AppLock
import edu.branevia.gicitc.app.data.device.DeviceRepository
import edu.branevia.gicitc.app.data.push.DeepLinkBus
import edu.branevia.gicitc.app.data.push.PushRegistrar
import edu.branevia.gicitc.app.data.push.PushTokenSource
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.feature.courses.ChapterViewModel
import edu.branevia.gicitc.app.feature.courses.CourseDetailViewModel
import edu.branevia.gicitc.app.feature.courses.DownloadControllerFactory
import edu.branevia.gicitc.app.feature.courses.OfflinePageViewModel
import edu.branevia.gicitc.app.feature.courses.PdfViewModel
import edu.branevia.gicitc.app.feature.courses.QuizViewModel
import edu.branevia.gicitc.app.feature.events.EventDetailViewModel
import edu.branevia.gicitc.app.feature.events.TicketViewModel
import edu.branevia.gicitc.app.feature.inbox.AnnouncementViewModel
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
import edu.branevia.gicitc.app.data.repo.AttendanceRepository
import edu.branevia.gicitc.app.data.repo.ContentRepository
import edu.branevia.gicitc.app.data.repo.ExamProctorStore
import edu.branevia.gicitc.app.data.repo.ResultsRepository
import edu.branevia.gicitc.app.data.repo.TimetableRepository
import edu.branevia.gicitc.app.feature.more.PageViewModel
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
import edu.branevia.gicitc.app.feature.timetable.TimetableViewModel
import edu.branevia.gicitc.app.platform.DeviceInfo
import edu.branevia.gicitc.app.data.api.SessionDto
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.CheckInService
import edu.branevia.gicitc.app.data.repo.TeacherRepository
import edu.branevia.gicitc.app.data.repo.TeachingRepository
import edu.branevia.gicitc.app.feature.attendance.CheckInArgs
import edu.branevia.gicitc.app.feature.attendance.CheckInViewModel
import edu.branevia.gicitc.app.feature.attendance.CourseAttendanceViewModel
import edu.branevia.gicitc.app.feature.teacher.ClassNotesViewModel
import edu.branevia.gicitc.app.feature.teacher.LiveListViewModel
import edu.branevia.gicitc.app.feature.teacher.PrintedQrViewModel
import edu.branevia.gicitc.app.feature.teacher.QrDisplayViewModel
import edu.branevia.gicitc.app.feature.teacher.RollCallViewModel
import edu.branevia.gicitc.app.feature.teacher.TeachingReportViewModel
import edu.branevia.gicitc.app.platform.LocationProvider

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

    // ── home, timetable, results ──
    single { AttendanceRepository(get(), get()) }

    single { TimetableRepository(get(), get()) }

    single { ResultsRepository(get(), get()) }
    // Attendance and teacher area: its repositories and the check-in service.
    single { TeacherRepository(get()) }
    single { AbsenceRepository(get(), get()) }
    single { TeachingRepository(get(), get()) }
    single { createCheckInService(this, it) }

    // ── courses, offline downloads, events, inbox ──
    single { CourseRepository(get(), get()) }
    single { EventRepository(get(), get()) }
    single { InboxRepository(get(), get()) }
    single { createDownloadControllerFactory(this, it) }

    // more
    single { ContentRepository(get(), get()) }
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
    viewModel(definition = MainViewModelFactory())

    // ── home, timetable, results ──
    viewModel(definition = HomeViewModelCreator())
    viewModel { timetableViewModel() }
    viewModel(definition = ResultsViewModelFactory())
    viewModel(definition = ScoresViewModelFactory())
    // Attendance and teacher area. The parameterised ones take their ids from parametersOf(...).
    viewModel { p -> checkInViewModel(p) }
    viewModel(definition = MyAttendanceViewModelCreator())
    viewModel { p -> courseAttendanceViewModel(p) }
    viewModel(definition = DeviceViewModelFactory())
    viewModel(definition = MyAbsenceRequestsViewModelFactory())
    viewModel(definition = NewAbsenceRequestViewModelFactory())
    viewModel(definition = AbsenceDecisionsViewModelFactory())
    viewModel(definition = UnmarkedLabsViewModelFactory())
    viewModel(definition = SessionTotalsViewModelFactory())
    viewModel { p -> teachingReportViewModel(p) }
    viewModel(definition = TeachingTeachersViewModelFactory())
    viewModel(definition = TeacherSessionsViewModelFactory())
    viewModel { p -> rollCallViewModel(this, p) }
    viewModel { p -> classNotesViewModel(this, p) }
    viewModel { p -> qrDisplayViewModel(this, p) }
    viewModel { p -> printedQrViewModel(this, p) }
    viewModel { p -> liveListViewModel(this, p) }
    // ── courses, offline downloads, events, inbox ──
    viewModel(definition = CourseListViewModelCreator())
    viewModel { courseDetailViewModel(it) }
    viewModel { chapterViewModel(it) }
    viewModel { quizViewModel(it) }
    viewModel(definition = DownloadsViewModelCreator())
    viewModel { pdfViewModel(it) }
    viewModel { offlinePageViewModel(it) }
    viewModel(definition = EventListViewModelCreator())
    viewModel { eventDetailViewModel(it) }
    viewModel { ticketViewModel(it) }
    viewModel(definition = InboxViewModelFactory())
    viewModel { announcementViewModel(this, it) }
    viewModel(definition = NotificationPrefsViewModelFactory())

    // more
    viewModel(definition = MoreViewModelFactory())
    viewModel(definition = ProfileViewModelFactory())
    viewModel(definition = SettingsViewModelFactory())
    viewModel(definition = SearchViewModelFactory())
    viewModel(definition = ResourcesViewModelFactory())
    viewModel(definition = FeedbackViewModelFactory())
    viewModel(definition = ReleaseNotesViewModelFactory())
    viewModel { pageViewModel(this, it) }

    // admin
    viewModel(definition = AdminUsersViewModelFactory())
    viewModel(definition = AdminFeedbackViewModelFactory())
    viewModel(definition = DepartmentDeviceViewModelFactory())

    // ── exams ──
    viewModel(definition = ExamsViewModelFactory())
    viewModel { p -> examPaperViewModel(this, p) }
    viewModel { p -> examEventsViewModel(this, p) }

    // ── teams ──
    viewModel(definition = MyTeamsViewModelFactory())
    viewModel(definition = TeachTeamsViewModelFactory())
    viewModel { p -> teamSetsViewModel(this, p) }
    viewModel { p -> teamBoardViewModel(this, p) }
    viewModel { p -> teamPageViewModel(this, p) }
    viewModel { p -> teamProjectViewModel(this, p) }
}

/**
 * Only the SessionManager is resolved when the view model is built. currentUser is a lambda, so
 * the current user is read each time it is called, not fixed at creation. This view model takes
 * no parameters.
 */
private fun Scope.timetableViewModel(): TimetableViewModel {
    val session = get<SessionManager>()
    return TimetableViewModel(
        repository  = get<TimetableRepository>(),
        preferences = get<UserPreferences>(),
        clock       = get<Clock>(),
        currentUser = { session.currentUser },
    )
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

// Attendance and teacher area: the check-in service and the parameterised view models.

private fun createCheckInService(koinScope: Scope, params: ParametersHolder): CheckInService {
    // Both are resolved once when the service is built, so the lambdas below hold these instances
    // and do not look them up again on each check-in.
    val api = koinScope.get<GicitcApi>()
    val identity = koinScope.get<DeviceIdentity>()
    // The service calls the API through a suspend callback and reads the device id lazily.
    return CheckInService(CheckInRef(api), DeviceIdRef(identity))
}

/**
 * Every check-in input arrives as one CheckInArgs parameter, so callers pass a single object.
 * attendance is given the AttendanceRepository.
 */
private fun Scope.checkInViewModel(params: ParametersHolder): CheckInViewModel = CheckInViewModel(
    args       = params.component1<CheckInArgs>(),
    service    = get<CheckInService>(),
    locationProvider = get<LocationProvider>(),
    attendance = get<AttendanceRepository>(),
    devices    = get<DeviceRepository>(),
)

private fun Scope.courseAttendanceViewModel(params: ParametersHolder): CourseAttendanceViewModel = CourseAttendanceViewModel(
    offeringId = params.component1<Long>(),
    attendance = get<AttendanceRepository>(),
)

/**
 * teacherId is the only positional parameter (0 or less is the teacher's own report). The session
 * and clock come from the container.
 */
private fun Scope.teachingReportViewModel(params: ParametersHolder): TeachingReportViewModel = TeachingReportViewModel(
    teacherId      = params.component1<Long>(),
    teaching       = get<TeachingRepository>(),
    session        = get<SessionManager>(),
    clock          = get<Clock>(),
)

private fun rollCallViewModel(scope: Scope, p: ParametersHolder) =
    RollCallViewModel(sessionId = p.component1<Long>(), teacher = scope.get())

/**
 * This screen takes the whole SessionDto rather than a session id, so the caller must pass the
 * object itself.
 */
private fun classNotesViewModel(scope: Scope, p: ParametersHolder) =
    ClassNotesViewModel(session = p.component1<SessionDto>(), teacher = scope.get())

private fun qrDisplayViewModel(scope: Scope, p: ParametersHolder) =
    QrDisplayViewModel(sessionId = p.component1<Long>(), teacher = scope.get())

/**
 * This one receives the api directly instead of a repository.
 */
private fun printedQrViewModel(scope: Scope, p: ParametersHolder) =
    PrintedQrViewModel(offeringId = p.component1<Long>(), api = scope.get())

private fun liveListViewModel(scope: Scope, p: ParametersHolder) =
    LiveListViewModel(sessionId = p.component1<Long>(), teacher = scope.get())

private fun createDownloadControllerFactory(koinScope: Scope, params: ParametersHolder): DownloadControllerFactory =
    DownloadControllerFactory(koinScope.get(), koinScope.get(), koinScope.get())

/*
 * Factory functions that build the course, chapter, quiz, PDF, offline page, event, ticket and
 * announcement view models from their positional parameters and dependencies.
 */

private fun Scope.courseDetailViewModel(params: ParametersHolder): CourseDetailViewModel = CourseDetailViewModel(
    slug = params.component1<String>(),
    courses = get<CourseRepository>(),
    downloadControllers = get<DownloadControllerFactory>(),
)

/**
 * The parameter order is fixed: slug first as a String, then the chapter number as an Int. Callers
 * must pass them in that order and with those types, or resolution fails.
 */
private fun Scope.chapterViewModel(params: ParametersHolder): ChapterViewModel = ChapterViewModel(
    slug = params.component1<String>(),
    number = params.component2<Int>(),
    courses = get<CourseRepository>(),
    downloadControllers = get<DownloadControllerFactory>(),
)

private fun Scope.quizViewModel(params: ParametersHolder): QuizViewModel = QuizViewModel(
    slug = params.component1<String>(),
    number = params.component2<Int>(),
    courses = get<CourseRepository>(),
)

/**
 * PdfViewModel and OfflinePageViewModel use the same shape, with only the download id String first.
 */
private fun Scope.pdfViewModel(params: ParametersHolder): PdfViewModel = PdfViewModel(
    id = params.component1<String>(),
    downloads = get<DownloadRepository>(),
)

private fun Scope.offlinePageViewModel(params: ParametersHolder): OfflinePageViewModel = OfflinePageViewModel(
    id = params.component1<String>(),
    downloads = get<DownloadRepository>(),
)

/**
 * The id must be passed as a Long. An Int argument is a different type and will not match.
 */
private fun Scope.eventDetailViewModel(params: ParametersHolder): EventDetailViewModel = EventDetailViewModel(
    id = params.component1<Long>(),
    events = get<EventRepository>(),
    session = get<SessionManager>(),
)

private fun Scope.ticketViewModel(params: ParametersHolder): TicketViewModel = TicketViewModel(
    eventId = params.component1<Long>(),
    events = get<EventRepository>(),
)

private fun announcementViewModel(scope: Scope, p: ParametersHolder) =
    AnnouncementViewModel(id = p.component1<Long>(), inbox = scope.get())

/**
 * The key here is a String slug. Passing a Long id fails when the parameter is read.
 */
private fun pageViewModel(scope: Scope, p: ParametersHolder) =
    PageViewModel(slug = p.component1<String>(), content = scope.get())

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
