package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import edu.branevia.gicitc.app.feature.timetable.COMPACT_HEIGHT

@Composable
fun MainScreen(
    onSignIn: () -> Unit,
) {
    val nav = rememberNavController()
    val state by nav.currentBackStackEntryAsState()
    val destination = state?.destination
    val settings = LocalAppSettings.current
    val signedIn = LocalSignedIn.current
    val tabs = visibleTabs(settings)
    var askSignIn by remember { mutableStateOf(false) }

    fun navigateToTab(screen: Screen) {
        // A tab that requires login never navigates while signed out; it opens the dialog instead.
        if (screen.requiresLogin && !signedIn) {
            askSignIn = true
        } else {
            nav.navigate(screen.route) {
                // Popping to the start destination with saveState keeps the back stack one tab
                // deep, and restoreState brings back the saved stack of the tab being returned to.
                // launchSingleTop avoids stacking a second copy of the same route.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        }
    }

    BoxWithConstraints {
        // Labels are always shown only when there is room above the compact timetable height.
        val roomy = maxHeight >= COMPACT_HEIGHT + 80.dp
        Scaffold(
            bottomBar = {
                NavigationBar {
                    for (screen in tabs) {
                        // Matching over the hierarchy keeps a tab selected while a nested
                        // destination under it is shown. Before the first back stack entry exists,
                        // no tab is selected.
                        val selected = destination?.hierarchy?.any { it.route == screen.route } == true
                        // A selected tab shows its label anyway, so its icon drops the content
                        // description to avoid reading the name twice. Tapping the selected tab
                        // does nothing.
                        NavigationBarItem(
                            selected = selected,
                            label = { Text(screen.label, maxLines = 1, softWrap = false) },
                            onClick = {
                                if (!selected) navigateToTab(screen)
                            },
                            alwaysShowLabel = roomy,
                            icon = {
                                Icon(
                                    screen.icon,
                                    contentDescription = if (selected) null else screen.label,
                                )
                            },
                        )
                    }
                }
            },
        ) { padding ->
            NavHost(
                navController = nav,
                startDestination = HomeRoute,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
            }
        }
    }

    // Every button clears askSignIn, so the dialog closes before onSignIn runs.
    if (askSignIn) {
        AlertDialog(
            onDismissRequest = { askSignIn = false },
            title = { Text("登录以继续", fontWeight = FontWeight.SemiBold) },
            text = { Text("「成绩」和「电费查询」需要绑定学号后使用。可在「我的」里完成绑定。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        askSignIn = false
                        onSignIn()
                    },
                ) { Text("去登录") }
            },
            dismissButton = {
                TextButton(onClick = { askSignIn = false }) { Text("取消") }
            },
        )
    }
}
