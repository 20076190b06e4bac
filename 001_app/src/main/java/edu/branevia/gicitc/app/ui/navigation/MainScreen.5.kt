package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavDestination
import androidx.navigation.NavHostController
import androidx.navigation.hasRoute
import androidx.navigation.hierarchy
import kotlin.reflect.KClass

/**
 * Empty, so this check never hides the bar on its own and only the group timetable rule applies.
 */
private val fullScreen: List<KClass<*>> = emptyList()

@Composable
private fun mainBottomBar(
    destination: NavDestination?,
    roomy: Boolean,
    tabs: List<Tab>,
    signedIn: Boolean,
    nav: NavHostController,
    askSignIn: MutableState<Boolean>,
    state: State<Boolean>,
) {
    // The bar is hidden on full-screen destinations, and on the group timetable unless the layout is roomy
    if (!destination.isAny(fullScreen) && (roomy || !destination.isAny(listOf(GroupTimetableRoute::class)))) {
        NavigationBar { navigationBarItems(tabs, destination, signedIn, nav, askSignIn, state) }
    }
}

@Composable
private fun RowScope.navigationBarItems(
    tabs: List<Tab>,
    destination: NavDestination?,
    signedIn: Boolean,
    nav: NavHostController,
    askSignIn: MutableState<Boolean>,
    state: State<Boolean>,
) {
    tabs.forEach { tab ->
        val selected = destination?.hierarchy?.any { it.hasRoute(tab.routeClass) } == true
        // The scanner tab gets its own click handling and icon.
        val isCheckIn = tab.route == ScannerRoute
        NavigationBarItem(
            selected = selected,
            onClick = { onTabClick(isCheckIn, signedIn, nav, tab, askSignIn) },
            icon = { tabIcon(isCheckIn, tab, state) },
            label = { tabLabel(tab) },
        )
    }
}

private fun navigateToAnnouncement(nav: NavHostController, id: Long) {
    nav.navigate(AnnouncementRoute(id))
}

private fun navigateToEventDetail(nav: NavHostController, id: Long) {
    nav.navigate(EventDetailRoute(id))
}

private fun navigateToCourseDetail(nav: NavHostController, id: String) {
    nav.navigate(CourseDetailRoute(id))
}

private fun navigateToExamDetail(nav: NavHostController, id: Long) {
    // launchSingleTop stops a second copy stacking when this exam detail route is already on top.
    // The other detail helpers always push a new entry.
    nav.navigate(ExamDetailRoute(id)) { launchSingleTop = true }
}
