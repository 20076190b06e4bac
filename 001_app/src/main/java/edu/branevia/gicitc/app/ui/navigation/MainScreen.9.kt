package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import edu.branevia.gicitc.app.feature.results.RankingsScreen
import edu.branevia.gicitc.app.feature.results.ScoresScreen
import edu.branevia.gicitc.app.feature.teacher.TeacherSessionsScreen

@Composable
private fun scoresRouteContent(
    nav: NavHostController,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // The explicit () -> Unit type lets popBackStack, which returns Boolean, be used as a plain
    // back callback with its result dropped. Keyed on nav, the reference is rebuilt only when the
    // controller changes.
    val onBack = remember<() -> Unit>(nav) { nav::popBackStack }
    val onMyAttendance = remember(nav) {
        {
            nav.navigate(MyAttendanceRoute) { myAttendanceNavOptions(this) }
        }
    }
    // Keyed on nav, so ScoresScreen gets the same callback across recompositions unless the
    // controller changes.
    val onScoreSelected = remember(nav) { { scoreId: Long -> openScoreDetail(nav, scoreId) } }

    ScoresScreen(
        onBack = onBack,
        onMyAttendance = onMyAttendance,
        onScoreSelected = onScoreSelected,
    )
}

@Composable
private fun rankingsRouteContent(
    nav: NavHostController,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val onBack = remember<() -> Unit>(nav) { nav::popBackStack }
    RankingsScreen(onBack = onBack)
}

@Composable
private fun teacherRouteContent(
    nav: NavHostController,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val onQrDisplay = remember(nav) { { sessionId: Long -> nav.navigate(QrDisplayRoute(sessionId)) } }
    val onLiveList = remember(nav) { { sessionId: Long -> nav.navigate(LiveListRoute(sessionId)) } }
    val onSessionSummary = remember(nav) { { sessionId: Long -> nav.navigate(SessionSummaryRoute(sessionId)) } }
    val onRollCall = remember(nav) { { sessionId: Long -> nav.navigate(RollCallRoute(sessionId)) } }
    val onAbsenceDecisions = remember(nav) {
        {
            // launchSingleTop keeps repeated taps from stacking a second copy of this destination
            // when it is already on top.
            nav.navigate(AbsenceDecisionsRoute) { launchSingleTop = true }
            Unit
        }
    }
    val onUnmarkedLabs = remember(nav) {
        {
            nav.navigate(UnmarkedLabsRoute) { launchSingleTop = true }
            Unit
        }
    }
    val onSessionTotals = remember(nav) {
        {
            nav.navigate(SessionTotalsRoute) { launchSingleTop = true }
            Unit
        }
    }

    TeacherSessionsScreen(
        onQrDisplay = onQrDisplay,
        onLiveList = onLiveList,
        onSessionSummary = onSessionSummary,
        onRollCall = onRollCall,
        onAbsenceDecisions = onAbsenceDecisions,
        onUnmarkedLabs = onUnmarkedLabs,
        onSessionTotals = onSessionTotals,
    )
}

// Removes the QR display screen, including itself, from the back stack.
private fun qrDisplayPopNavOptions(builder: NavOptionsBuilder) {
    builder.popUpTo<QrDisplayRoute> { inclusive = true }
}

private fun openPrintedQr(nav: NavHostController, id: Long, itemId: Long) {
    // PrintedQrRoute receives itemId first and id second, the reverse of this function's parameter
    // order.
    nav.navigate(PrintedQrRoute(itemId, id))
}
