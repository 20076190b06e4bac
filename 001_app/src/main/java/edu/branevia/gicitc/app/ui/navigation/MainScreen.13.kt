package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import edu.branevia.gicitc.app.feature.more.MoreScreen

@Composable
fun MainScreen(
    session: SessionViewModel,
    parentSession: ParentSessionViewModel,
    onSwitchUser: () -> Unit,
    navController: NavHostController? = null,
) {
    // A caller-supplied controller lets the caller drive and inspect this graph's back stack.
    // Without one, a controller is remembered here and lives only as long as this composition.
    val nav = navController ?: rememberNavController()

    // Going forward, the new screen fades in over 240 ms while the old one fades out over 200 ms,
    // so the new screen settles 40 ms after the old one is gone. Going back, the previous screen
    // returns over 220 ms.
    NavHost(
        navController = nav,
        startDestination = DashboardRoute,
            enterTransition = { fadeIn(tween(240)) },
            exitTransition = { fadeOut(tween(200)) },
            popEnterTransition = { fadeIn(tween(220)) },
            popExitTransition = { fadeOut(tween(200)) },
    ) {

        composable<MoreScreenRoute> {
            // Each handler is remembered against nav, so MoreScreen receives the same lambda
            // instances across recompositions. A new controller yields new lambdas bound to it,
            // not to the old one.
            val onInbox =
                remember(
                    nav,
                ) { { nav.navigate(InboxRoute()) } }
            val onMyAttendance =
                remember(
                    nav,
                ) { { nav.navigate(MyAttendanceRoute) } }
            // Destinations given an options function take their back-stack rules from it. Plain
            // navigate calls use default options and push a new entry on every tap.
            val onGroupTimetable = remember(nav) { 
                { nav.navigate(GroupTimetableRoute) { groupTimetableOptions(this) } } 
            }
            val onMyResults = remember(nav) { 
                { nav.navigate(MyResultsRoute) { myResultsOptions(this) } } 
            }
            val onDownloads =
                remember(
                    nav,
                ) { { nav.navigate(DownloadsRoute) } }
            val onResources =
                remember(
                    nav,
                ) { { nav.navigate(ResourcesRoute) } }
            val onSearch =
                remember(
                    nav,
                ) { { nav.navigate(SearchRoute) } }
            val onProfile =
                remember(
                    nav,
                ) { { nav.navigate(ProfileRoute) } }
            val onSettings =
                remember(
                    nav,
                ) { { nav.navigate(SettingsRoute) } }
            // The route string is passed on unchanged to moreScreenRouteNavigate.
            val onLink: (String) -> Unit =
                remember(
                    nav,
                ) { { route -> moreScreenRouteNavigate(nav, route) } }
            val onMyAbsenceRequests =
                remember(nav) { { nav.navigate(MyAbsenceRequestsRoute) { myAbsenceRequestsOptions(this) } } }
            val onAbsenceDecisions =
                remember(nav) { { nav.navigate(AbsenceDecisionsRoute) { absenceDecisionsOptions(this) } } }

            val onUnmarkedLabs =
                remember(nav) { { nav.navigate(UnmarkedLabsRoute) { unmarkedLabsOptions(this) } } }
            val onSessionTotals =
                remember(nav) { { nav.navigate(SessionTotalsRoute) { sessionTotalsOptions(this) } } }
            val onTeachingReport =
                remember(nav) {
                    {
                        nav.navigate(TeachingReportRoute()) { teachingReportOptions(this) }
                    }
                }
            val onTeachingTeachers =
                remember(nav) {
                    {
                        nav.navigate(TeachingTeachersRoute) { teachingTeachersOptions(this) }
                    }
                }
            val onMyTeams = remember(nav) { { nav.navigate(MyTeamsRoute) { myTeamsOptions(this) } } }
            val onExams = remember(nav) { { nav.navigate(ExamsRoute) { examsOptions(this) } } }
            val onTeachTeams = remember(nav) { { nav.navigate(TeachTeamsRoute) { teachTeamsOptions(this) } } }
            val onFeedback = remember(nav) { { nav.navigate(FeedbackRoute) } }
            val onAdminUsers = remember(nav) { { nav.navigate(AdminUsersRoute) { adminUsersOptions(this) } } }
            val onAdminFeedback = remember(nav) { { nav.navigate(AdminFeedbackRoute) { adminFeedbackOptions(this) } } }
            val onDepartmentDevice = remember(nav) { { nav.navigate(DepartmentDeviceRoute) { departmentDeviceOptions(this) } } }

                    // Sign-in is not a destination in this graph; it is handed to onSwitchUser.
                    MoreScreen(
                            onInbox = onInbox,
                            onMyAttendance = onMyAttendance,
                            onGroupTimetable = onGroupTimetable,
                            onMyResults = onMyResults,
                            onDownloads = onDownloads,
                            onResources = onResources,
                            onSearch = onSearch,
                            onProfile = onProfile,
                            onSettings = onSettings,
                            onPortalLink = onLink,
                            onSignIn = onSwitchUser,
                            onMyAbsenceRequests = onMyAbsenceRequests,
                            onAbsenceDecisions = onAbsenceDecisions,
                            onUnmarkedLabs = onUnmarkedLabs,
                            onSessionTotals = onSessionTotals,
                            onTeachingReport = onTeachingReport,
                            onTeachingTeachers = onTeachingTeachers,
                            onMyTeams = onMyTeams,
                            onExams = onExams,
                            onTeachTeams = onTeachTeams,
                            onFeedback = onFeedback,
                            onAdminUsers = onAdminUsers,
                            onAdminFeedback = onAdminFeedback,
                            onDepartmentDevice = onDepartmentDevice,
                    )
        }
            }
}
