package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.feature.teacher.LiveListScreen
import edu.branevia.gicitc.app.feature.teacher.PrintedQrScreen
import edu.branevia.gicitc.app.feature.teacher.QrDisplayScreen
import edu.branevia.gicitc.app.feature.teacher.RollCallScreen
import edu.branevia.gicitc.app.feature.teacher.SessionSummaryScreen

@Composable
private fun AnimatedContentScope.qrDisplayDestination(nav: NavHostController, entry: NavBackStackEntry) {
    // The route type must match the destination this entry was registered under.
    val route = entry.toRoute<QrDisplayRoute>()
    QrDisplayScreen(
        sessionId = route.sessionId,
        onBack = { nav.popBackStack() },
        onOpenLiveList = { nav.navigate(LiveListRoute(route.sessionId)) },
        onEndSession = {
            nav.navigate(SessionSummaryRoute(route.sessionId)) {
                // Removes the QR display and everything above it, so Back from the summary skips
                // the QR screen for the session that was just ended.
                popUpTo(QrDisplayRoute::class) { inclusive = true }
            }
        },
        onOpenPrintedQr = { offeringId ->
            nav.navigate(PrintedQrRoute(offeringId = offeringId, sessionId = route.sessionId))
        },
    )
}

@Composable
private fun AnimatedContentScope.printedQrDestination(nav: NavHostController, entry: NavBackStackEntry) {
    val route = entry.toRoute<PrintedQrRoute>()
    PrintedQrScreen(offeringId = route.offeringId, sessionId = route.sessionId, onBack = { nav.popBackStack() })
}

@Composable
private fun AnimatedContentScope.liveListDestination(nav: NavHostController, entry: NavBackStackEntry) {
    val route = entry.toRoute<LiveListRoute>()
    LiveListScreen(
        sessionId = route.sessionId,
        onBack = { nav.popBackStack() },
        onViewSummary = {
            nav.navigate(SessionSummaryRoute(route.sessionId)) {
                // Non-inclusive, so everything above the sessions list is dropped but the list
                // stays, and Back from the summary lands on it.
                popUpTo(TeacherSessionsRoute::class) { }
            }
        },
    )
}

@Composable
private fun AnimatedContentScope.sessionSummaryDestination(nav: NavHostController, entry: NavBackStackEntry) {
    val route = entry.toRoute<SessionSummaryRoute>()
    SessionSummaryScreen(sessionId = route.sessionId, onBack = { nav.popBackStack() })
}

@Composable
private fun AnimatedContentScope.rollCallDestination(nav: NavHostController, entry: NavBackStackEntry) {
    val route = entry.toRoute<RollCallRoute>()
    RollCallScreen(
        sessionId = route.sessionId,
        onBack = { nav.popBackStack() },
        onComplete = {
            nav.navigate(SessionSummaryRoute(sessionId = route.sessionId)) {
                // Same as ending from the QR screen: roll call is removed, so Back from the
                // summary does not reopen it.
                popUpTo(RollCallRoute::class) { inclusive = true }
            }
        },
    )
}
