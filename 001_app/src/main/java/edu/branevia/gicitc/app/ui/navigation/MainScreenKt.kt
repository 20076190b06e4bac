package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import edu.branevia.gicitc.app.feature.home.HomeScreen

/**
 * Content of the home destination: each navigation action is remembered per
 * [nav] controller and handed to [HomeScreen].
 */
@Composable
private fun AnimatedContentScope.homeDestination(
    nav: NavHostController,
    onSignIn: () -> Unit,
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
            { id: Long -> nav.openCourse(id) }
        },
        onInbox = remember(nav) { { nav.navigate(InboxRoute()) } },
        onEventSelected = remember(nav) {
            { id -> nav.openEvent(id) }
        },
        onEvents = remember(nav) { { nav.navigateTab(EventsRoute) } },
        onTermSelected = remember(nav) {
            { name -> nav.openTerm(name) }
        },
        onDevice = remember(nav) { { nav.navigate(DeviceRoute) } },
        onGroupTimetable = remember(nav) {
            {
                // Here this is the NavOptionsBuilder for this single navigate call, so
                // groupTimetableOptions sets options for this navigation only.
                nav.navigate(GroupTimetableRoute) {
                    groupTimetableOptions(this)
                }
            }
        },
        onSignIn = onSignIn,
        onMyResults = remember(nav) {
            { nav.navigate(MyResultsRoute) { myResultsOptions(this) } }
        },
        onScores = remember(nav) {
            { nav.navigate(ScoresRoute) { scoresOptions(this) } }
        },
        onRankings = remember(nav) {
            { nav.navigate(RankingsRoute) { rankingsOptions(this) } }
        },
        onAbsenceDecisions = remember(nav) {
            {
                // As with the other routes, the route's own options function receives this call's
                // builder.
                nav.navigate(AbsenceDecisionsRoute) {
                    absenceDecisionsOptions(this)
                }
            }
        },
        onUnmarkedLabs = remember(nav) {
            {
                nav.navigate(UnmarkedLabsRoute) {
                    unmarkedLabsOptions(this)
                }
            }
        },
        onMyAttendance = remember(nav) {
            {
                nav.navigate(MyAttendanceRoute) {
                    myAttendanceOptions(this)
                }
            }
        },
        onAttendanceSelected = remember(nav) {
            { id -> nav.openAttendance(id) }
        },
    )
}
