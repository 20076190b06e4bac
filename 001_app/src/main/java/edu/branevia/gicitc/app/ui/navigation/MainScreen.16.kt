package edu.branevia.gicitc.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

// Registers every destination of the main NavHost; each screen receives the shared controller.
private fun NavGraphBuilder.addMainRoutes(nav: NavHostController, onSignIn: () -> Unit) {
    // Inside each content lambda, this is the AnimatedContentScope of the enter/exit transition
    // and it is the NavBackStackEntry. Passing both lets a screen read its typed route arguments
    // and keep state scoped to that entry, so the two arguments must stay in this order.
    composable<HomeRoute> { HomeRouteContent(nav, onSignIn, this, it) }
    composable<CoursesRoute> { CoursesRouteContent(nav, this, it) }
    composable<CourseDetailRoute> { CourseDetailRouteContent(nav, this, it) }
    composable<ChapterRoute> { ChapterRouteContent(nav, this, it) }
    composable<QuizRoute> { QuizRouteContent(nav, this, it) }
    composable<DownloadsRoute> { DownloadsRouteContent(nav, this, it) }
    composable<PdfRoute> { PdfRouteContent(nav, this, it) }
    composable<OfflinePageRoute> { OfflinePageRouteContent(nav, this, it) }
    composable<EventsRoute> { EventsRouteContent(nav, this, it) }
    composable<EventDetailRoute> { EventDetailRouteContent(nav, this, it) }
    composable<TicketRoute> { TicketRouteContent(nav, this, it) }
    composable<ScannerRoute> { ScannerRouteContent(nav, this, it) }
    composable<CheckInRoute> { CheckInRouteContent(nav, this, it) }
    composable<MyAttendanceRoute> { MyAttendanceRouteContent(nav, this, it) }
    composable<MyAbsenceRequestsRoute> { MyAbsenceRequestsRouteContent(nav, this, it) }
    composable<NewAbsenceRequestRoute> { NewAbsenceRequestRouteContent(nav, this, it) }
    composable<MyTeamsRoute> { MyTeamsRouteContent(nav, this, it) }
    composable<ExamsRoute> { ExamsRouteContent(nav, this, it) }
    composable<ExamDetailRoute> { ExamDetailRouteContent(nav, this, it) }
    composable<ExamEventsRoute> { ExamEventsRouteContent(nav, this, it) }
    composable<ExamPaperRoute> { ExamPaperRouteContent(nav, this, it) }
    composable<MyTeamSetRoute> { MyTeamSetRouteContent(nav, this, it) }
    composable<TeamPageRoute> { TeamPageRouteContent(nav, this, it) }
    composable<TeamProjectRoute> { TeamProjectRouteContent(nav, this, it) }
    composable<CourseAttendanceRoute> { CourseAttendanceRouteContent(nav, this, it) }
    composable<DeviceRoute> { DeviceRouteContent(nav, this, it) }
    composable<GroupTimetableRoute> { GroupTimetableRouteContent(nav, this, it) }
    composable<MyResultsRoute> { MyResultsRouteContent(nav, this, it) }
    composable<ScoresRoute> { ScoresRouteContent(nav, this, it) }
    composable<RankingsRoute> { RankingsRouteContent(nav, this, it) }
    composable<TeacherSessionsRoute> { TeacherSessionsRouteContent(nav, this, it) }
    composable<QrDisplayRoute> { QrDisplayRouteContent(nav, this, it) }
    composable<PrintedQrRoute> { PrintedQrRouteContent(nav, this, it) }
    composable<LiveListRoute> { LiveListRouteContent(nav, this, it) }
    composable<SessionSummaryRoute> { SessionSummaryRouteContent(nav, this, it) }
    composable<RollCallRoute> { RollCallRouteContent(nav, this, it) }
    composable<AbsenceDecisionsRoute> { AbsenceDecisionsRouteContent(nav, this, it) }
    composable<TeachTeamsRoute> { TeachTeamsRouteContent(nav, this, it) }
    composable<TeamSetsRoute> { TeamSetsRouteContent(nav, this, it) }
    composable<TeamBoardRoute> { TeamBoardRouteContent(nav, this, it) }
    composable<UnmarkedLabsRoute> { UnmarkedLabsRouteContent(nav, this, it) }
    composable<SessionTotalsRoute> { SessionTotalsRouteContent(nav, this, it) }
    composable<TeachingReportRoute> { TeachingReportRouteContent(nav, this, it) }
    composable<TeachingTeachersRoute> { TeachingTeachersRouteContent(nav, this, it) }
    composable<InboxRoute> { InboxRouteContent(nav, this, it) }
    composable<AnnouncementRoute> { AnnouncementRouteContent(nav, this, it) }
    composable<NotificationPrefsRoute> { NotificationPrefsRouteContent(nav, this, it) }
    // MoreRoute is the other destination given onSignIn, so sign-in can be started only from this
    // screen and HomeRoute.
    composable<MoreRoute> { MoreRouteContent(nav, onSignIn, this, it) }
    composable<FeedbackRoute> { FeedbackRouteContent(nav, this, it) }
    composable<AdminUsersRoute> { AdminUsersRouteContent(nav, this, it) }
    composable<DepartmentDeviceRoute> { DepartmentDeviceRouteContent(nav, this, it) }
    composable<AdminFeedbackRoute> { AdminFeedbackRouteContent(nav, this, it) }
    composable<ResourcesRoute> { ResourcesRouteContent(nav, this, it) }
    composable<SearchRoute> { SearchRouteContent(nav, this, it) }
    composable<ProfileRoute> { ProfileRouteContent(nav, this, it) }
    composable<ChangePasswordRoute> { ChangePasswordRouteContent(nav, this, it) }
    composable<SettingsRoute> { SettingsRouteContent(nav, this, it) }
    composable<ReleaseNotesRoute> { ReleaseNotesRouteContent(nav, this, it) }
    composable<PageRoute> { PageRouteContent(nav, this, it) }
}
