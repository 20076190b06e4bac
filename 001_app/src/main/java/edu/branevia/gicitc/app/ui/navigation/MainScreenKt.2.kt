package edu.branevia.gicitc.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.feature.courses.DownloadsScreen
import edu.branevia.gicitc.app.feature.courses.OfflinePageScreen
import edu.branevia.gicitc.app.feature.courses.PdfViewerScreen
import edu.branevia.gicitc.app.feature.events.EventDetailScreen
import edu.branevia.gicitc.app.feature.events.EventListScreen
import edu.branevia.gicitc.app.feature.events.TicketScreen

private fun NavGraphBuilder.downloadsDestination(nav: NavHostController) {
    composable<DownloadsRoute> {
        DownloadsScreen(
            onBack = { nav.popBackStack() },
            onOpenPdf = { downloadId -> openPdf(nav, downloadId) },
        )
    }
}

private fun NavGraphBuilder.pdfDestination(nav: NavHostController) {
    composable<PdfRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<PdfRoute>()
        PdfViewerScreen(downloadId = route.downloadId, onBack = { nav.popBackStack() })
    }
}

private fun NavGraphBuilder.offlineDestination(nav: NavHostController) {
    composable<OfflinePageRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<OfflinePageRoute>()
        OfflinePageScreen(downloadId = route.downloadId, onBack = { nav.popBackStack() })
    }
}

private fun NavGraphBuilder.eventListDestination(nav: NavHostController) {
    composable<EventListRoute> {
        EventListScreen(
            onOpenEvent = { id -> nav.navigate(EventDetailRoute(id)) },
        )
    }
}

private fun NavGraphBuilder.eventDetailDestination(nav: NavHostController) {
    composable<EventDetailRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<EventDetailRoute>()
        EventDetailScreen(
            eventId = route.id,
            onBack = { nav.popBackStack() },
            onOpenTicket = { nav.navigate(TicketRoute(route.id)) },
        )
    }
}

private fun NavGraphBuilder.ticketDestination(nav: NavHostController) {
    composable<TicketRoute> { backStackEntry ->
        val route = backStackEntry.toRoute<TicketRoute>()
        TicketScreen(eventId = route.eventId, onBack = { nav.popBackStack() })
    }
}

// Opens check-in and drops the scanner screen from the back stack.
private fun NavHostController.checkInWithToken(token: String) {
    navigate(CheckInRoute(token = token)) {
        popUpTo<ScannerRoute> { inclusive = true }
    }
}

/**
 * Same back-stack rule as the token path, so Back from check-in skips the scanner whichever
 * argument opened it.
 */
private fun NavHostController.checkInWithCode(code: String) {
    navigate(CheckInRoute(code = code)) {
        popUpTo<ScannerRoute> { inclusive = true }
    }
}
