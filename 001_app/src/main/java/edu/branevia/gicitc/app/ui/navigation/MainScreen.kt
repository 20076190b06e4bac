package edu.branevia.gicitc.app.ui.navigation

import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavGraph.Companion.findStartDestination
import kotlin.reflect.KClass

private val fullScreen = listOf(
    ScannerRoute::class, CheckInRoute::class, QrDisplayRoute::class,
    PdfRoute::class, OfflinePageRoute::class, ExamPaperRoute::class,
)

/**
 * A null destination never matches.
 */
private fun NavDestination?.isAny(classes: List<KClass<*>>): Boolean =
    this?.let { dest -> classes.any { dest.hasRoute(it) } } ?: false

private fun NavController.navigateTab(route: Any) = navigate(route) {
    // Pops to the start destination and saves the stack, so switching tabs restores each tab's
    // state without piling up copies.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}
