package edu.branevia.gicitc.app.ui.navigation

// Destinations whose screens have not joined the build yet. This file is NOT on the compile list:
// each entry and its content function move into MainScreen.kt (addMainRoutes) as their screen
// lands, and the file goes when it is empty. The private helpers they call live in MainScreen.kt.

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.feature.teams.TeachTeamsScreen
import edu.branevia.gicitc.app.feature.teams.TeamBoardScreen
import edu.branevia.gicitc.app.feature.teams.TeamSetsScreen

private fun NavGraphBuilder.addPendingRoutes(nav: NavHostController, onSignIn: () -> Unit) {
    composable<TeachTeamsRoute> { TeachTeamsRouteContent(nav, this, it) }
    composable<TeamSetsRoute> { TeamSetsRouteContent(nav, this, it) }
    composable<TeamBoardRoute> { TeamBoardRouteContent(nav, this, it) }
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
