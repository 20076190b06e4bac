package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.data.api.TaughtSession
import edu.branevia.gicitc.app.feature.teacher.AbsenceDecisionsScreen
import edu.branevia.gicitc.app.feature.teacher.SessionTotalsScreen
import edu.branevia.gicitc.app.feature.teacher.UnmarkedLabsScreen
import edu.branevia.gicitc.app.feature.teams.TeachTeamsScreen
import edu.branevia.gicitc.app.feature.teams.TeamBoardScreen
import edu.branevia.gicitc.app.feature.teams.TeamSetsScreen

// Main screen: bottom navigation bar plus the app's navigation graph.
@Composable
fun MainScreen(
    role: String,
    serverHost: String?,
    onLogout: () -> Unit,
) {
    val nav = rememberNavController()
    // The exhaustive when means every TabGroup returned by Role.tabsFor gets a tab list. Home and
    // Profile appear in all of them.
    val destinations = when (Role.tabsFor(role)) {
        TabGroup.SHARED -> listOf(Home, Pages, Sections, Profile)
        TabGroup.TEACHER -> listOf(Home, Markings, Pages, Classes, Profile)
        TabGroup.ADMIN -> listOf(Home, Pages, Reports, Profile)
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Reading the back stack as state inside the bar means each navigation recomposes
                // the bar, so the highlight follows the current destination.
                val backStack by nav.currentBackStackEntryAsState()
                destinations.forEach { tab ->
                    val detail = tab.detailRoute
                    // A tab with a detailRoute is highlighted only while that detail class is in
                    // the current destination's hierarchy, and its own route is then not checked.
                    // Tabs without one match on their route's class.
                    val selected = detail?.let {
                        backStack?.destination?.hierarchy?.any { d -> d.hasRoute(it::class) } == true
                    } ?: (backStack?.destination?.hierarchy
                        ?.any { it.hasRoute(tab.route::class) } == true)
                    NavigationBarItem(
                        selected = selected,
                        onClick = { nav.navigateTopLevel(tab.route) },
                        icon = {
                            Icon(if (selected) tab.selectedIcon else tab.icon, contentDescription = tab.label)
                        },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { inner ->
        NavHost(
            navController = nav,
            startDestination = HomeRoute,
            modifier = Modifier.padding(inner),
        ) {
            // Every route passed to navigate, and the HomeRoute start destination, must be
            // registered here. Navigation throws at runtime for an unregistered route.
            composable<HomeRoute> { HomeDestination(role, nav) }
            composable<MarkingsRoute> { MarkingsDestination(nav) }
            composable<PagesRoute> { PagesDestination() }
            composable<SectionsRoute> { SectionsDestination(nav) }
            composable<ClassesRoute> { ClassesDestination(nav) }
            composable<ReportsRoute> { ReportsDestination(nav) }
            composable<ProfileRoute> { ProfileDestination(serverHost, onLogout) }

            composable<LiveListRoute> { LiveListDestination(nav) }
            composable<SummaryRoute> { SummaryDestination(nav) }
            composable<SessionSummaryRoute> { SessionSummaryDestination(nav) }
            composable<MyAttendanceRoute> { MyAttendanceDestination(nav) }
            composable<TeamSetsRoute> { TeamSetsDestination(nav, it) }
            composable<TeamBoardRoute> { TeamBoardDestination(nav, it) }
            composable<TeamPageRoute> { TeamPageDestination(nav) }
            composable<ScanAttendanceRoute> { ScanAttendanceDestination(nav) }

            composable<ManualEntryRoute> { ManualEntryDestination(nav) }
            composable<RoomCheckRoute> { RoomCheckDestination(nav) }
            composable<TeacherTotalsRoute> { TeacherTotalsScreen({ nav.navigateUp() }) }
            composable<AbsenceDecisionsRoute> { AbsenceDecisionsDestination(nav) }

            composable<PageDetailRoute> { PageDetailDestination(nav) }
            composable<SectionDetailRoute> { SectionDetailDestination(nav) }
            composable<SectionRoleListRoute> { SectionRoleListDestination(nav) }

            composable<AuditRoute> { AuditScreen({ nav.navigateUp() }) }

            composable<TeachTeamsRoute> { TeachTeamsDestination(nav) }
            composable<UnmarkedLabsRoute> { UnmarkedLabsDestination(nav) }
            composable<SessionTotalsRoute> { SessionTotalsDestination(nav) }
        }
    }
}

@Composable
private fun AbsenceDecisionsDestination(nav: NavHostController) {
    // remember keeps one lambda instance per nav, so the screen sees a stable callback across
    // recompositions.
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    AbsenceDecisionsScreen(onBack = onBack)
}

@Composable
private fun TeachTeamsDestination(nav: NavHostController) {
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    val onOpenSets = remember(nav) { { offeringId: Long -> nav.navigate(TeamSetsRoute(offeringId)) } }
    TeachTeamsScreen(onBack = onBack, onOpenSets = onOpenSets)
}

@Composable
private fun TeamSetsDestination(nav: NavHostController, entry: NavBackStackEntry) {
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
private fun TeamBoardDestination(nav: NavHostController, entry: NavBackStackEntry) {
    val route = entry.toRoute<TeamBoardRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    // Keyed on nav alone, because pageId arrives as the lambda's argument and nothing from the
    // route is captured.
    val onOpenPage = remember(nav) { { pageId: Long -> nav.navigate(TeamPageRoute(pageId)) } }
    TeamBoardScreen(offeringId = route.offeringId, setId = route.setId, onBack = onBack, onOpenPage = onOpenPage)
}

@Composable
private fun UnmarkedLabsDestination(nav: NavHostController) {
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    UnmarkedLabsScreen(onBack = onBack)
}

@Composable
private fun SessionTotalsDestination(nav: NavHostController) {
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    SessionTotalsScreen(onBack = onBack)
}

/**
 * With launchSingleTop, navigating to the destination already on top reuses it instead of stacking
 * a second copy.
 */
private fun NavOptionsBuilder.singleTopOptions() {
    launchSingleTop = true
}

// Held sessions open their summary, others the live list; sessions without an id are ignored.
private fun NavHostController.navigateToSession(s: TaughtSession) {
    // A session with a null sessionId produces no navigation at all. Otherwise held sessions open
    // their summary and the rest open the live list.
    val id = s.sessionId ?: return
    navigate(if (s.held) SessionSummaryRoute(id) else LiveListRoute(id))
}
