package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import kotlin.reflect.KClass

/**
 * A top-level destination tab.
 *
 * [route] holds any route value (e.g. [TeachTeamsRoute]).
 * [routeClass] is kept next to it because [route] is typed as `Any`, so the route's class
 * has to be carried separately as `KClass<*>`.
 *
 * [label] is a @Composable lambda returning the tab's text, and [icon] is its [ImageVector].
 */
private data class Tab(
    val route: Any,
    val routeClass: KClass<*>,
    val label: @Composable () -> String,
    val icon: ImageVector,
)
