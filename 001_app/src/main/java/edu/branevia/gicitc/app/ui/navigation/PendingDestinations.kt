package edu.branevia.gicitc.app.ui.navigation

// Destinations whose screens have not joined the build yet. This file is NOT on the compile list:
// each entry and its content function move into MainScreen.kt (addMainRoutes) as their screen
// lands, and the file goes when it is empty. The private helpers they call live in MainScreen.kt.

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.feature.home.HomeScreen
import edu.branevia.gicitc.app.feature.teacher.TeachingReportScreen
import edu.branevia.gicitc.app.feature.teacher.TeachingTeachersScreen
import edu.branevia.gicitc.app.feature.teams.TeachTeamsScreen
import edu.branevia.gicitc.app.feature.teams.TeamBoardScreen
import edu.branevia.gicitc.app.feature.teams.TeamSetsScreen

private fun NavGraphBuilder.addPendingRoutes(nav: NavHostController, onSignIn: () -> Unit) {
    composable<HomeRoute> { HomeRouteContent(nav, onSignIn, this, it) }
    composable<TeachTeamsRoute> { TeachTeamsRouteContent(nav, this, it) }
    composable<TeamSetsRoute> { TeamSetsRouteContent(nav, this, it) }
    composable<TeamBoardRoute> { TeamBoardRouteContent(nav, this, it) }
    composable<TeachingReportRoute> { TeachingReportRouteContent(nav, this, it) }
    composable<TeachingTeachersRoute> { TeachingTeachersRouteContent(nav, this, it) }
}

/**
 * Content of the home destination: each navigation action is remembered per
 * [nav] controller and handed to [HomeScreen].
 */
@Composable
private fun HomeRouteContent(
    nav: NavHostController,
    onSignIn: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // Each lambda is remembered with nav as its key, so HomeScreen receives the same instances
    // across recompositions and only gets new ones, capturing the new controller, when nav
    // changes. onSignIn comes from the caller and is passed through unchanged.
    HomeScreen(
        onScanClick = remember(nav) { { nav.navigate(ScannerRoute) } },
        onTeacherSessions = remember(nav) {
            { nav.navigateTab(TeacherSessionsRoute) }
        },
        onCourseSelected = remember(nav) {
            { slug: String -> navigateToCourseDetail(nav, slug) }
        },
        onInbox = remember(nav) { { nav.navigate(InboxRoute()) } },
        onEventSelected = remember(nav) {
            { id -> navigateToEventDetail(nav, id) }
        },
        onEvents = remember(nav) { { nav.navigateTab(EventsRoute) } },
        onDevice = remember(nav) { { nav.navigate(DeviceRoute) } },
        onGroupTimetable = remember(nav) {
            {
                // Here this is the NavOptionsBuilder for this single navigate call, so
                // single-top applies to this navigation only, as with the routes below.
                nav.navigate(GroupTimetableRoute) {
                    launchSingleTop = true
                }
            }
        },
        onSignIn = onSignIn,
        onMyResults = remember(nav) {
            { nav.navigate(MyResultsRoute) { launchSingleTop = true } }
        },
        onScores = remember(nav) {
            { nav.navigate(ScoresRoute) { launchSingleTop = true } }
        },
        onRankings = remember(nav) {
            { nav.navigate(RankingsRoute) { launchSingleTop = true } }
        },
        onAbsenceDecisions = remember(nav) {
            {
                nav.navigate(AbsenceDecisionsRoute) {
                    launchSingleTop = true
                }
            }
        },
        onUnmarkedLabs = remember(nav) {
            {
                nav.navigate(UnmarkedLabsRoute) {
                    launchSingleTop = true
                }
            }
        },
        onMyAttendance = remember(nav) {
            {
                nav.navigate(MyAttendanceRoute) {
                    launchSingleTop = true
                }
            }
        },
        onAttendanceSelected = remember(nav) {
            { id -> nav.navigate(CourseAttendanceRoute(id)) }
        },
    )
}

@Composable
private fun TeachTeamsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    val onOpenSets = remember(nav) { { offeringId: Long -> nav.navigate(TeamSetsRoute(offeringId)) } }
    TeachTeamsScreen(onBack = onBack, onOpenSets = onOpenSets)
}

@Composable
private fun TeamSetsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Decodes the typed route, including offeringId, from the entry's arguments.
    val route = entry.toRoute<TeamSetsRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    // Keyed on offeringId so the lambda is rebuilt when the entry's id changes. Otherwise a
    // remembered lambda would keep opening boards for the previous offering.
    val onOpenBoard = remember(nav, route.offeringId) {
        { setId: Long -> nav.navigate(TeamBoardRoute(route.offeringId, setId)) }
    }
    TeamSetsScreen(offeringId = route.offeringId, onBack = onBack, onOpenBoard = onOpenBoard)
}

@Composable
private fun TeamBoardRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<TeamBoardRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    // Keyed on nav alone, because pageId arrives as the lambda's argument and nothing from the
    // route is captured.
    val onOpenPage = remember(nav) { { pageId: Long -> nav.navigate(TeamPageRoute(pageId)) } }
    TeamBoardScreen(offeringId = route.offeringId, setId = route.setId, onBack = onBack, onOpenPage = onOpenPage)
}

// ── Teaching flow ────────────────────
@Composable
private fun TeachingTeachersRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    TeachingTeachersScreen(
        onBack = { nav.popBackStack() },
        onTeacherClick = { id -> navigateToTeachingReport(nav, id) },
    )
}

@Composable
private fun TeachingReportRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val teacherId = entry.toRoute<TeachingReportRoute>().teacherId
    TeachingReportScreen(
        teacherId = teacherId,
        onBack = { nav.popBackStack() },
        onBackToTeachers = {
            nav.navigate(TeachingTeachersRoute) {
                // Pops the report and everything else above the start destination. saveState
                // keeps their state for a later restore.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                // Together with launchSingleTop, this brings back the saved teachers
                // screen rather than stacking a fresh copy.
                restoreState = true
            }
        },
        onEditAttendance = { session -> nav.navigateToSession(session) },
    )
}
