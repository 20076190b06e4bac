package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.adaptive.currentWindowAdaptiveInfo
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import androidx.window.core.layout.WindowWidthSizeClass
import edu.branevia.gicitc.app.feature.inbox.AnnouncementScreen
import edu.branevia.gicitc.app.feature.inbox.InboxScreen
import edu.branevia.gicitc.app.feature.inbox.NotificationPrefsScreen
import edu.branevia.gicitc.app.feature.teacher.TeachingReportScreen
import edu.branevia.gicitc.app.feature.teacher.TeachingTeachersScreen
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun MainScreen(
    initialPage: String = "dashboard",
    modifier: Modifier = Modifier
) {
    val nav = rememberNavController()

    SharedTransitionLayout(
        modifier = Modifier.fillMaxSize()
    ) {
        // Pushing a route slides along the Y axis in the forward direction, and popping runs the
        // same motion backward.
        NavHost(
            navController = nav,
            startDestination = GraphRoute,
            enterTransition    = { materialSharedAxisYIn(forward = true) },
            exitTransition     = { materialSharedAxisYOut(forward = true) },
            popEnterTransition = { materialSharedAxisYIn(forward = false) },
            popExitTransition  = { materialSharedAxisYOut(forward = false) },
            modifier = modifier,
        ) {
            // Outer graph: the tab scaffold is the start destination; the routes below are
            // pushed over it.
            composable<GraphRoute> {
                // The outer controller is passed in so the tabs can push the routes declared below
                // over the scaffold.
                MainScaffold(initialPage = initialPage, parentNav = nav)
            }

            // ── Pushed routes ────────────────────
            composable<ResetPasswordRoute> { entry ->
                val token = entry.toRoute<ResetPasswordRoute>().token
                // Back and a finished reset both leave the screen the same way.
                ResetPasswordScreen(
                    token = token,
                    onBackClick = { backFromResetPassword(nav) },
                    onResetComplete = { backFromResetPassword(nav) }
                )
            }

            // ── Teaching flow ────────────────────
            composable<TeachingTeachersRoute> {
                TeachingTeachersScreen(
                    onBack = { backFromTeachingTeachers(nav) },
                    onTeacherClick = { id -> navigateToTeachingReport(nav, id) },
                )
            }
            composable<TeachingReportRoute> { entry ->
                val teacherId = entry.toRoute<TeachingReportRoute>().teacherId
                TeachingReportScreen(
                    teacherId = teacherId,
                    onBack = { backFromTeachingReport(nav) },
                    onBackToTeachers = {
                        nav.navigate(TeachingTeachersRoute) {
                            // The start destination of this graph is GraphRoute, so this pops the
                            // report and everything else above the tab scaffold. saveState keeps
                            // their state for a later restore.
                            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                            launchSingleTop = true
                            // Together with launchSingleTop, this brings back the saved teachers
                            // screen rather than stacking a fresh copy.
                            restoreState = true
                        }
                    },
                    onEditAttendance = { session -> navigateToFacultyEdit(nav, session) },
                )
            }

            // ── Guest student registration ───────
            composable<RegistrationRoute> {
                // Back, success and the sign-in link all leave registration through the same exit.
                StudentRegistrationScreen(
                    onBackClick    = { backFromRegistration(nav) },
                    onSuccess      = { backFromRegistration(nav) },
                    onSignInClick  = { backFromRegistration(nav) },
                )
            }

            // ── Inbox, its notification preferences and the announcement details it opens ──
            composable<InboxRoute> { entry ->
                val showNotifications = entry.toRoute<InboxRoute>().notifications
                InboxScreen(
                    initialNotifications = showNotifications,
                    onBack = { backFromInbox(nav) },
                    onAnnouncementClick = { id -> navigateToAnnouncement(nav, id) },
                    onOpenNotificationPrefs = { nav.navigate(NotificationPrefsRoute) },
                )
            }
            composable<AnnouncementRoute> { entry ->
                val id = entry.toRoute<AnnouncementRoute>().id
                AnnouncementScreen(
                    id = id,
                    onBack = { backFromAnnouncement(nav) },
                )
            }
            composable<NotificationPrefsRoute> {
                NotificationPrefsScreen(onBack = { backFromNotificationPrefs(nav) })
            }
        }
    }
}

/**
 * The tab pager, composed as the outer graph's start destination ([GraphRoute]). Holds the shared
 * [AppBarViewModel], the pager and the app bar.
 *
 * @param parentNav the outer [NavHost]'s controller, used to push routes outside the tabs.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun MainScaffold(
    initialPage: String,
    parentNav: NavHostController,
    modifier: Modifier = Modifier
) {
    // The page count of 2 and the timetable-to-index-1 mapping must stay in step with the order of
    // pages below. Any initialPage other than PAGE_TIMETABLE, including the default "dashboard",
    // opens page 0.
    val pagerState = rememberPagerState(
        initialPage = if (initialPage == PAGE_TIMETABLE) 1 else 0
    ) { 2 }
    val scope = rememberCoroutineScope()
    // This is a second controller, separate from parentNav. Every page's AppNavHost shares it, and
    // it is exposed through LocalNavHostController, so routes pushed from inside a page stay
    // within the pager.
    val nav = rememberNavController()


    // List order is the pager index: 0 is the dashboard and 1 is the timetable. onNavigate relies
    // on indexOf into this list to tell a tab from an outer route.
    val pages = listOf(PAGE_DASHBOARD, PAGE_TIMETABLE)

    // App bar state: drawer-open requests and the current app bar mode.
    val appBarVm: AppBarViewModel = koinViewModel()
    val pageHost = remember { PageNavHost() }
    val openDrawer by appBarVm.openDrawer.collectAsStateWithLifecycle()
    // Keyed on openDrawer, so the effect reruns only when the flag changes. Resetting it
    // afterwards lets the next request flip it back to true and fire again.
    LaunchedEffect(openDrawer) {
        if (openDrawer) {
            // Relay the request to the drawer, then acknowledge it so it can be opened again.
            pageHost.openDrawer()
            appBarVm.acknowledgeDrawerOpen()
        }
    }

    // If the pager reports a page beyond the list, the app bar falls back to dashboard mode
    // instead of indexing out of range.
    val appBarMode = appBarMode(currentPage = if (pagerState.currentPage < pages.size) pages[pagerState.currentPage] else PAGE_DASHBOARD)

    val windowSizeClass = currentWindowAdaptiveInfo().windowSizeClass

    val colorScheme = MaterialTheme.colorScheme
    val motionScheme = MaterialTheme.motionScheme

    // Only the inner controller is provided here. Pushes to outer routes go through parentNav
    // explicitly.
    CompositionLocalProvider(
        LocalNavHostController provides nav
    ) {

        BayanihanScaffold(
            modifier = modifier,
            currentRoute = if (pagerState.currentPage < pages.size) pages[pagerState.currentPage] else PAGE_DASHBOARD,
            onNavigate = { route ->
                val index = pages.indexOf(route)
                if (index >= 0) {
                    // A bottom-bar tab; nothing to do if it is already the current page.
                    if (index != pagerState.currentPage) {
                        // The view model hears about the tab change before the animated scroll
                        // starts, not when it ends.
                        appBarVm.onNavigate(route)
                        scope.launch {
                            // This is a suspend call, so it runs in the composition scope. A tap
                            // during the animation launches a second scroll toward the new index.
                            pagerState.animateScrollToPage(
                                page = index,
                                animationSpec = motionScheme.defaultEffectsSpec(),
                            )
                        }
                    }
                } else {
                    // A route outside the tabs: pop back to it if it is on the stack, then
                    // navigate to it as a single top entry.
                    parentNav.popBackStack(route, inclusive = false)
                    parentNav.navigate(route) {
                        launchSingleTop = true
                    }
                    scope.launch {
                        pagerState.scrollToPage(
                            index,
                            0F
                        )
                    }
                }
            },
            selectedDrawerItem = appBarMode is AppBarMode.Drawer,
            appBarVm = appBarVm,
            onNavigateRoot = { route ->
                // Top-level navigation goes through the parent host.
                val parent = parentNav
                parent.popBackStack(route, inclusive = false)
                parent.navigate(route) {
                    launchSingleTop = true
                }
            },
            topAppBar = {
                val topScrollBehavior = TopAppBarDefaults.pinnedScrollBehavior()
                TopAppBar(
                    title = {},
                    scrollBehavior = topScrollBehavior,
                    navigationIcon = {
                        val onHamburger: () -> Unit = when (appBarMode) {
                            is AppBarMode.Created -> appBarMode.onHamburger
                            is AppBarMode.Drawer -> appBarMode.onHamburger
                        }
                        HamburgerAppBarButton(assetPath = onHamburger)
                    },
                    actions = {
                        if (appBarMode is AppBarMode.Created) appBarMode.actions()
                    },
                    colors = with(colorScheme) {
                        // In drawer mode the bar uses surface. Otherwise it uses surfaceContainer
                        // at every width class, and it switches to surfaceContainer once content
                        // scrolls under it.
                        TopAppBarDefaults.topAppBarColors(
                            containerColor = when (appBarMode) {
                                is AppBarMode.Drawer -> surface
                                is AppBarMode.Created -> when (windowSizeClass.windowWidthSizeClass) {
                                    WindowWidthSizeClass.COMPACT -> surfaceContainer
                                    WindowWidthSizeClass.MEDIUM -> surfaceContainer
                                    WindowWidthSizeClass.EXPANDED -> surfaceContainer
                                    else -> surfaceContainer
                                }
                            },
                            scrolledContainerColor = surfaceContainer,
                        )
                    },
                )
            },
        ) {
            HorizontalPager(
                state = pagerState,
                contentPadding = it,
                pageSize = PageSize.Fill,
                pageSpacing = 16.dp,
                userScrollEnabled = true,
                verticalAlignment = Alignment.Top,
            ) {
                // Each page index up to the list size gets its own start destination. All pages
                // share the same inner controller and page host.
                if (it < pages.size) {
                    // Each page hosts its own nav graph; top-level routing is handled by the
                    // scaffold, so the page's onNavigateRoot does nothing.
                    AppNavHost(
                        startDestination = pages[it],
                        nav = nav,
                        modifier = Modifier.fillMaxSize(),
                        pageNavHost = pageHost,
                        onNavigateRoot = { _ -> },
                    )
                } else {
                    AppNavHost(
                        startDestination = pages[pagerState.currentPage],
                        nav = nav,
                        modifier = Modifier.fillMaxSize(),
                        pageNavHost = pageHost,
                        onNavigateRoot = { _ -> },
                    )
                }
            }

            // Card dialog and sheet content use onSurface as their content color.
            CompositionLocalProvider(LocalContentColor provides colorScheme.onSurface) {
                // A card route opens as a full-screen dialog.
                pageHost.cardRoute?.let { card ->
                    Dialog(
                        onDismissRequest = { pageHost.dismiss() },
                        properties = DialogProperties(
                            usePlatformDefaultWidth = false,
                            decorFitsSystemWindows = false,
                        ),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(colorScheme.background)
                                .systemBarsPadding(),
                        ) {
                            CardHost(pageHost, card)
                        }
                    }
                }

                // The sheet shows while the flag is set. Dismissing it goes through closeSheet so
                // the flag and the sheet stay in sync.
                if (pageHost.sheetOpen) {
                    ModalBottomSheet(
                        onDismissRequest = { pageHost.closeSheet() },
                    ) {
                        SheetHost(pageHost)
                    }
                }
            }

            // Drawer mode wraps the content in its drawer and provides the drawer state locally.
            when (val mode = appBarMode) {
                is AppBarMode.Drawer -> {
                    // All drawer state lives inside the Drawer branch. Leaving Drawer mode
                    // discards it, and coming back starts Closed again.
                    val coroutine = rememberCoroutineScope()

                    val drawerState = rememberDrawerState(
                        initialValue = DrawerValue.Closed,
                        confirmStateChange = { true }
                    )

                    // close() suspends, so callers get a plain lambda that launches it. The drawer
                    // may still be animating shut when the lambda returns.
                    val onClosing: () -> Unit = {
                        coroutine.launch {
                            drawerState.close()
                        }
                    }

                    // Content inside the drawer reads the state and close action from these
                    // locals. They are not passed as parameters.
                    CompositionLocalProvider(
                        LocalDrawerState provides drawerState,
                        LocalOnDrawerClosing provides onClosing,
                    ) {
                        // The drawer composable wraps the page content, so the content sits inside
                        // the drawer layout rather than beside it.
                        mode.drawerComposable {
                            mode.content()
                        }
                    }
                }
                is AppBarMode.Created -> {
                    mode.content()
                }
            }
        }
    }
}

// Nav options that keep a single copy of the destination on top of the back stack.
private fun singleTopOptions2(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

/** Open the teaching report for [teacherId]. */
private fun navigateToTeachingReport(nav: NavHostController, teacherId: Long) {
    nav.navigate(TeachingReportRoute(teacherId = teacherId))
}

/** Open the announcement with the given [id]. */
private fun navigateToAnnouncement(nav: NavHostController, id: Long) {
    nav.navigate(AnnouncementRoute(id))
}

private fun singleTopOptions3(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

/** Open the page route for [page]. */
private fun navigateToPage(nav: NavHostController, page: String) {
    nav.navigate(PageRoute(assetPath = page))
}

private fun singleTopOptions10(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions11(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions12(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions13(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions14(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions15(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions16(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions17(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions18(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions20(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions21(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}

private fun singleTopOptions22(navigate: NavOptionsBuilder) {
    navigate.launchSingleTop = true
}
