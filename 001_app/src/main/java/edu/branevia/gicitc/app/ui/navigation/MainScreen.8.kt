package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.feature.attendance.CourseAttendanceScreen
import edu.branevia.gicitc.app.feature.attendance.DeviceScreen
import edu.branevia.gicitc.app.feature.results.ResultsScreen
import edu.branevia.gicitc.app.feature.teams.TeamPageScreen
import edu.branevia.gicitc.app.feature.teams.TeamProjectScreen
import edu.branevia.gicitc.app.feature.timetable.TimetableScreen

// Destinations that open the team, course attendance, device, timetable and results screens.
private fun NavGraphBuilder.mainDestinations(
    nav: NavHostController,
) {
    composable<TeamPageRoute> { entry ->
        val teamId = entry.toRoute<TeamPageRoute>().teamId
        // popBackStack returns a Boolean, so the trailing Unit makes this a () -> Unit. Keying
        // remember on nav keeps one instance across recompositions.
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Also keyed on teamId, so the callback is rebuilt with the new id when this entry's team
        // changes.
        val onSelect = remember(nav, teamId) {
            { id: Long -> handleTeamSelection(nav, teamId, id) }
        }
        TeamPageScreen(
            teamId = teamId,
            onBack = onBack,
            onSelectTeam = onSelect,
        )
    }
    composable<TeamProjectRoute> { entry ->
        val route = entry.toRoute<TeamProjectRoute>()
        val teamId = route.teamId
        val projectId = route.projectId
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        val onOpenTeam = remember(nav, route) {
            {
                // launchSingleTop stops a second copy of the team page from being pushed when it
                // is already on top of the back stack.
                nav.navigate(TeamPageRoute(teamId = route.teamId)) {
                    launchSingleTop = true
                }
                Unit
            }
        }
        TeamProjectScreen(
            teamId = teamId,
            projectId = projectId,
            onBack = onBack,
            onOpenTeam = onOpenTeam,
        )
    }
    composable<CourseAttendanceRoute> { entry ->
        val offeringId = entry.toRoute<CourseAttendanceRoute>().offeringId
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        CourseAttendanceScreen(
            offeringId = offeringId,
            onBack = onBack,
        )
    }
    // This route carries no arguments, so the entry is never decoded.
    composable<DeviceRoute> {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        DeviceScreen(
            onBack = onBack,
        )
    }
    composable<TimetableRoute> {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        TimetableScreen(
            onBack = onBack,
        )
    }
    composable<ResultsRoute> {
        val onBack = remember(nav) { { nav.popBackStack(); Unit } }
        // Single-top here too, so repeated taps do not stack duplicate scores or rankings screens.
        val onScores = remember(nav) {
            { nav.navigate(ScoresRoute) { launchSingleTop = true }; Unit }
        }
        val onRankings = remember(nav) {
            { nav.navigate(RankingsRoute) { launchSingleTop = true }; Unit }
        }
        ResultsScreen(
            onBack = onBack,
            onScores = onScores,
            onRankings = onRankings,
        )
    }
}
