package edu.branevia.gicitc.app.di

import edu.branevia.gicitc.app.RootViewModel
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.feature.admin.AdminFeedbackViewModel
import edu.branevia.gicitc.app.feature.admin.AdminUsersViewModel
import edu.branevia.gicitc.app.feature.admin.DepartmentDeviceViewModel
import edu.branevia.gicitc.app.feature.attendance.CheckInViewModel
import edu.branevia.gicitc.app.feature.attendance.CourseAttendanceViewModel
import edu.branevia.gicitc.app.feature.attendance.DeviceViewModel
import edu.branevia.gicitc.app.feature.attendance.MyAbsenceRequestsViewModel
import edu.branevia.gicitc.app.feature.attendance.MyAttendanceViewModel
import edu.branevia.gicitc.app.feature.attendance.NewAbsenceRequestViewModel
import edu.branevia.gicitc.app.feature.auth.ChangePasswordViewModel
import edu.branevia.gicitc.app.feature.auth.SignInViewModel
import edu.branevia.gicitc.app.feature.courses.ChapterViewModel
import edu.branevia.gicitc.app.feature.courses.CourseDetailViewModel
import edu.branevia.gicitc.app.feature.courses.CourseListViewModel
import edu.branevia.gicitc.app.feature.courses.DownloadsViewModel
import edu.branevia.gicitc.app.feature.courses.OfflinePageViewModel
import edu.branevia.gicitc.app.feature.courses.PdfViewModel
import edu.branevia.gicitc.app.feature.courses.QuizViewModel
import edu.branevia.gicitc.app.feature.events.EventDetailViewModel
import edu.branevia.gicitc.app.feature.events.EventListViewModel
import edu.branevia.gicitc.app.feature.events.TicketViewModel
import edu.branevia.gicitc.app.feature.home.HomeViewModel
import edu.branevia.gicitc.app.feature.inbox.AnnouncementViewModel
import edu.branevia.gicitc.app.feature.inbox.InboxViewModel
import edu.branevia.gicitc.app.feature.inbox.NotificationPrefsViewModel
import edu.branevia.gicitc.app.feature.more.FeedbackViewModel
import edu.branevia.gicitc.app.feature.more.MoreViewModel
import edu.branevia.gicitc.app.feature.more.PageViewModel
import edu.branevia.gicitc.app.feature.more.ProfileViewModel
import edu.branevia.gicitc.app.feature.more.ReleaseNotesViewModel
import edu.branevia.gicitc.app.feature.more.ResourcesViewModel
import edu.branevia.gicitc.app.feature.more.SearchViewModel
import edu.branevia.gicitc.app.feature.more.SettingsViewModel
import edu.branevia.gicitc.app.feature.results.ResultsViewModel
import edu.branevia.gicitc.app.feature.results.ScoresViewModel
import edu.branevia.gicitc.app.feature.teacher.AbsenceDecisionsViewModel
import edu.branevia.gicitc.app.feature.teacher.ClassNotesViewModel
import edu.branevia.gicitc.app.feature.teacher.LiveListViewModel
import edu.branevia.gicitc.app.feature.teacher.PrintedQrViewModel
import edu.branevia.gicitc.app.feature.teacher.QrDisplayViewModel
import edu.branevia.gicitc.app.feature.teacher.RollCallViewModel
import edu.branevia.gicitc.app.feature.teacher.SessionTotalsViewModel
import edu.branevia.gicitc.app.feature.teacher.TeacherSessionsViewModel
import edu.branevia.gicitc.app.feature.teacher.TeachingReportViewModel
import edu.branevia.gicitc.app.feature.teacher.TeachingTeachersViewModel
import edu.branevia.gicitc.app.feature.teacher.UnmarkedLabsViewModel
import edu.branevia.gicitc.app.feature.teams.TeachTeamsViewModel
import edu.branevia.gicitc.app.feature.timetable.TimetableViewModel
import edu.branevia.gicitc.app.platform.getPlatformModule
import edu.branevia.gicitc.app.ui.navigation.MainViewModel
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/**
 * Screens with no runtime input use viewModelOf, which fills every constructor argument from the
 * graph; screens that need input from navigation use a viewModel lambda and read it from
 * parametersOf.
 */
private val viewModelModule = module {
    viewModelOf(::RootViewModel)
    viewModelOf(::MainViewModel)
    viewModelOf(::SignInViewModel)
    viewModelOf(::ChangePasswordViewModel)
    viewModelOf(::CourseListViewModel)
    // params.get() picks the caller's parameter by its type, while each get() without params comes
    // from the graph.
    viewModel { params -> CourseDetailViewModel(get(), get(), get(), get(), params.get()) }
    // Both parameters are read by type, so a call site that passes two values of the same type may
    // not have them matched to the intended constructor slots.
    viewModel { params -> ChapterViewModel(get(), get(), get(), get(), params.get(), params.get()) }
    viewModel { params -> QuizViewModel(get(), params.get()) }

    // ── offline ──
    viewModelOf(::DownloadsViewModel)

    // get0/get1/get2 read by position, so parametersOf at the call site must list the three values
    // in exactly this order.
    viewModel { params -> PdfViewModel(get(), get(), params.get0(), params.get1(), params.get2()) }
    viewModel { params -> OfflinePageViewModel(get(), get(), params.get0(), params.get1(), params.get2()) }

    // ── events ──
    viewModelOf(::EventListViewModel)
    viewModel { params -> EventDetailViewModel(get(), get(), params.get()) }
    viewModel { params -> TicketViewModel(get(), get(), get(), params.get()) }
    viewModel { params -> CheckInViewModel(get(), get(), get(), params.get()) }

    viewModelOf(::MyAttendanceViewModel)

    // ── teacher report detail ──
    viewModel { params -> CourseAttendanceViewModel(get(), get(), params.get()) }

    // ── device attendance ──
    viewModelOf(::DeviceViewModel)

    // ── absence requests ──
    viewModelOf(::MyAbsenceRequestsViewModel)
    viewModelOf(::NewAbsenceRequestViewModel)
    viewModelOf(::AbsenceDecisionsViewModel)
    viewModelOf(::UnmarkedLabsViewModel)
    viewModelOf(::SessionTotalsViewModel)

    // ── teaching dashboard ──
    viewModel { params -> TeachingReportViewModel(get(), get(), get(), params.get()) }
    viewModelOf(::TeachingTeachersViewModel)

    // ── open-team teacher+admin management ──
    viewModelOf(::TeachTeamsViewModel)

    // ── live roll call ──
    viewModel { params -> RollCallViewModel(get(), get(), get(), get(), params.get()) }
    viewModelOf(::TeacherSessionsViewModel)
    viewModel { params -> ClassNotesViewModel(get(), get(), get(), params.get()) }
    // Positional reads: keep parametersOf at the call site in the same order.
    viewModel { params -> QrDisplayViewModel(get(), get(), get(), params.get0(), params.get1()) }
    viewModel { params -> PrintedQrViewModel(get(), get(), params.get()) }
    // Positional reads: keep parametersOf at the call site in the same order.
    viewModel { params -> LiveListViewModel(get(), get(), params.get0(), params.get1()) }

    viewModelOf(::InboxViewModel)
    viewModel { params -> AnnouncementViewModel(get(), params.get()) }
    viewModelOf(::NotificationPrefsViewModel)

    // ── More hub + supporting screens ──
    viewModelOf(::MoreViewModel)
    viewModelOf(::ResourcesViewModel)
    viewModelOf(::SearchViewModel)

    // ── pages ──
    viewModel { params -> PageViewModel(get(), get(), params.get()) }

    viewModelOf(::ProfileViewModel)
    viewModelOf(::SettingsViewModel)
    viewModelOf(::ReleaseNotesViewModel)

    // ── Feedback & bug report ──
    viewModelOf(::FeedbackViewModel)

    // ── Admin console ──
    viewModelOf(::AdminUsersViewModel)
    viewModelOf(::DepartmentDeviceViewModel)
    viewModelOf(::AdminFeedbackViewModel)
}

/**
 * startKoin may run only once per process; Koin throws if a global context is already started, so
 * repeated calls such as in tests need stopKoin first.
 */
fun initApp(env: AppEnvironment, extraModules: List<Module> = emptyList(), config: KoinApplication.() -> Unit = {}) {
    startKoin {
        // config runs before the modules are registered, so platform setup it applies is in place
        // before any definition loads.
        config()
        // The shared, platform and view-model modules load first and extraModules last, so under
        // Koin's default override setting a definition in extraModules replaces a shared one of
        // the same type.
        modules(
            listOf(
                sharedModule(env),
                getPlatformModule(),
                viewModelModule
            ) + extraModules
        )
    }
}
