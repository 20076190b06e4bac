package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import edu.branevia.gicitc.app.feature.admin.AdminFeedbackScreen
import edu.branevia.gicitc.app.feature.admin.AdminUsersScreen
import edu.branevia.gicitc.app.feature.admin.DepartmentDeviceScreen
import edu.branevia.gicitc.app.feature.auth.ChangePasswordScreen
import edu.branevia.gicitc.app.feature.more.FeedbackScreen
import edu.branevia.gicitc.app.feature.more.ResourcesScreen
import edu.branevia.gicitc.app.feature.more.SearchScreen
import edu.branevia.gicitc.app.feature.more.ProfileScreen

@Composable
private fun AnimatedContentScope.feedbackDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Back pops one entry, so it returns to whichever screen navigated here rather than to a fixed
    // route.
    FeedbackScreen(onBack = nav::popBackStack)
}

@Composable
private fun AnimatedContentScope.adminUsersDestination(nav: NavHostController, entry: NavBackStackEntry) {
    AdminUsersScreen(onBack = nav::popBackStack)
}

@Composable
private fun AnimatedContentScope.departmentDeviceDestination(nav: NavHostController, entry: NavBackStackEntry) {
    DepartmentDeviceScreen(onBack = nav::popBackStack)
}

@Composable
private fun AnimatedContentScope.adminFeedbackDestination(nav: NavHostController, entry: NavBackStackEntry) {
    AdminFeedbackScreen(onBack = nav::popBackStack)
}

@Composable
private fun AnimatedContentScope.resourcesDestination(nav: NavHostController, entry: NavBackStackEntry) {
    ResourcesScreen(onBack = nav::popBackStack)
}

@Composable
private fun AnimatedContentScope.searchDestination(nav: NavHostController, entry: NavBackStackEntry) {
    SearchScreen(onBack = nav::popBackStack)
}

@Composable
private fun AnimatedContentScope.profileDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Both actions push a new entry on top of the profile, so popping from the opened screen lands
    // back on the profile.
    ProfileScreen(
        onBack = nav::popBackStack,
        onChangePassword = { nav.navigate(ChangePasswordRoute) },
        onManageDevices = { nav.navigate(DeviceRoute) },
    )
}

/**
 * Finishing and backing out both pop a single entry and return to whatever opened this screen,
 * such as the profile.
 */
@Composable
private fun AnimatedContentScope.changePasswordDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // Opened from the profile, so the change is not forced.
    ChangePasswordScreen(
        false,
        onBack = nav::popBackStack,
        onDone = nav::popBackStack,
    )
}
