package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.feature.more.PageScreen
import edu.branevia.gicitc.app.feature.more.ReleaseNotesScreen
import edu.branevia.gicitc.app.feature.more.SettingsScreen

@Composable
fun MainScreen() {
    // Remembered so the controller and its back stack survive recomposition.
    val nav: NavHostController = rememberNavController()
    NavHost(navController = nav, startDestination = SettingsRoute) {
        // Forward navigation uses the forward transition for both enter and exit; going back uses
        // the backward one.
        composable<SettingsRoute>(
            enterTransition = { activityToRootForward() },
            exitTransition = { activityToRootForward() },
            popEnterTransition = { activityToRootBackward() },
            popExitTransition = { activityToRootBackward() },
        ) {
            SettingsScreen(
                onBack = { nav.backAction() },
                onOpenNotificationPrefs = { nav.navigate(NotificationPrefsRoute) },
                onOpenReleaseNotes = { nav.navigate(ReleaseNotesRoute) },
            )
        }
        composable<ReleaseNotesRoute>(
            enterTransition = { activityForward() },
            exitTransition = { activityForward() },
            popEnterTransition = { activityBackward() },
            popExitTransition = { activityBackward() },
        ) {
            ReleaseNotesScreen(onBack = { nav.backAction() })
        }
        // With no transition lambdas, this destination uses the NavHost default animations; the
        // slug comes from the typed route arguments stored in the back stack entry.
        composable<PageRoute> { entry ->
            val route = entry.toRoute<PageRoute>()
            PageScreen(
                slug = route.slug,
                onBack = { nav.backAction() },
            )
        }
    }
}
