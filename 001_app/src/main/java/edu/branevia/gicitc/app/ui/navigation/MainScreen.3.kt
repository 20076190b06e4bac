package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.DeepLink
import edu.branevia.gicitc.app.core.Links
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.auth.isAdmin
import edu.branevia.gicitc.app.platform.ExternalActions
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.nav_attendance
import edu.branevia.gicitc.app.resources.nav_check_in
import edu.branevia.gicitc.app.resources.nav_courses
import edu.branevia.gicitc.app.resources.nav_events
import edu.branevia.gicitc.app.resources.nav_home
import edu.branevia.gicitc.app.resources.nav_more
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

private data class Tab(
    val route: Any,
)

private fun requireSignIn(signedIn: Boolean, askSignIn: MutableState<Boolean>, block: () -> Unit) {
    /**
     * When signed out, block is dropped rather than queued, so the target is not opened after
     * sign-in unless the link is opened again.
     */
    if (signedIn) block() else askSignIn.value = true
}

@Composable
private fun navHomeLabel() = stringResource(Res.string.nav_home)

@Composable
private fun navCoursesLabel() = stringResource(Res.string.nav_courses)

@Composable
private fun navAttendanceLabel() = stringResource(Res.string.nav_attendance)

@Composable
private fun navCheckInLabel() = stringResource(Res.string.nav_check_in)

@Composable
private fun navEventsLabel() = stringResource(Res.string.nav_events)

@Composable
private fun navMoreLabel() = stringResource(Res.string.nav_more)

private fun NavController.navigateTab(route: Any) {
    navigate(route) {
        // Saving state on pop and restoring it on navigate gives each tab its own back stack.
        // Switching away and back returns to the screen last open in that tab, and Back from any
        // tab leads to the start destination.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/** Routes a [DeepLink] to its destination. Items that need an account ask for sign-in first. */
private fun openDeepLink(
    nav: NavHostController, signedIn: Boolean, actions: ExternalActions,
    askSignIn: MutableState<Boolean>, state: MainState, scope: CoroutineScope,
    env: AppEnvironment, api: GicitcApi,
    target: DeepLink,
) {
    when (target) {
        is DeepLink.Event -> nav.navigate(EventDetailRoute(target.id))
        is DeepLink.Course -> nav.navigate(CourseDetailRoute(target.slug, target.chapterFolder))
        is DeepLink.Announcement -> nav.navigate(AnnouncementRoute(target.id))
        is DeepLink.CheckIn -> requireSignIn(signedIn, askSignIn) { nav.navigate(CheckInRoute(target.token)) }
        DeepLink.MyAttendance -> requireSignIn(signedIn, askSignIn) { nav.navigate(MyAttendanceRoute) }
        is DeepLink.CourseAttendance ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(CourseAttendanceRoute(target.offeringId)) }
        // Opened as a tab switch, so it keeps and restores its own back stack like the bottom
        // tabs.
        DeepLink.TeacherSessions -> requireSignIn(signedIn, askSignIn) { nav.navigateTab(TeacherSessionsRoute) }
        DeepLink.MyAbsenceRequests -> requireSignIn(signedIn, askSignIn) {
            // launchSingleTop stops a repeated link from stacking a second copy of the screen on
            // top.
            nav.navigate(MyAbsenceRequestsRoute) { launchSingleTop = true }
        }
        DeepLink.AbsenceDecisions -> requireSignIn(signedIn, askSignIn) {
            nav.navigate(AbsenceDecisionsRoute) { launchSingleTop = true }
        }
        DeepLink.MyResults -> requireSignIn(signedIn, askSignIn) { nav.navigate(MyResultsRoute) { launchSingleTop = true } }
        is DeepLink.MyTeamSet ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(MyTeamSetRoute(target.setId)) { launchSingleTop = true } }
        DeepLink.MyExams -> requireSignIn(signedIn, askSignIn) { nav.navigate(ExamsRoute) { launchSingleTop = true } }
        is DeepLink.TeamBoard -> requireSignIn(signedIn, askSignIn) {
            // Without a setId the link falls back to the list of team sets for the offering.
            val route: Any = target.setId?.let { TeamBoardRoute(target.offeringId, it) }
                ?: TeamSetsRoute(target.offeringId)
            nav.navigate(route) { launchSingleTop = true }
        }
        is DeepLink.TeamPage ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(TeamPageRoute(target.teamId)) { launchSingleTop = true } }
        is DeepLink.TeamProject -> requireSignIn(signedIn, askSignIn) {
            nav.navigate(TeamProjectRoute(target.teamId, target.projectId)) { launchSingleTop = true }
        }
        DeepLink.GroupTimetable ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(GroupTimetableRoute) { launchSingleTop = true } }
        is DeepLink.Inbox -> nav.navigate(InboxRoute(target.notifications && signedIn))
        DeepLink.Resources -> nav.navigate(ResourcesRoute)
        // Signed-out users (null user) and non-admins get no navigation and no sign-in prompt.
        DeepLink.AdminFeedback -> if (state.user?.isAdmin() == true) {
            nav.navigate(AdminFeedbackRoute) { launchSingleTop = true }
        }
        is DeepLink.LiveQuiz ->
            requireSignIn(signedIn, askSignIn) { scope.launch { openLiveQuiz(actions, env, target, api) } }
        is DeepLink.Web -> actions.openInAppBrowser(target.url)
    }
}

private fun openTargetFromLink(
    openTarget: (DeepLink) -> Unit,
    env: AppEnvironment,
    link: String,
) = openTarget(Links.parse(link, env))

/**
 * category is handed to Links.parse along with the link.
 */
private fun openTargetFromLinkWithCategory(
    openTarget: (DeepLink) -> Unit,
    env: AppEnvironment,
    link: String,
    category: String?,
) = openTarget(Links.parse(link, env, category))

/** The check-in tab opens the scanner, asking for sign-in first; other tabs switch the nav tab. */
private fun onTabClick(
    isCheckIn: Boolean,
    signedIn: Boolean,
    nav: NavHostController,
    tab: Tab,
    askSignIn: MutableState<Boolean>,
) {
    // The sign-in check comes first, so the scanner never opens for a signed-out user.
    if (isCheckIn && !signedIn) {
        askSignIn.value = true
    } else if (isCheckIn) {
        nav.navigate(ScannerRoute) { launchSingleTop = true }
    } else {
        nav.navigateTab(tab.route)
    }
}
