@file:Suppress("UNUSED_PARAMETER")

package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.DeepLink
import edu.branevia.gicitc.app.core.Links
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.TaughtSession
import edu.branevia.gicitc.app.data.auth.isAdmin
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.feature.auth.ChangePasswordScreen
import edu.branevia.gicitc.app.feature.timetable.COMPACT_HEIGHT
import edu.branevia.gicitc.app.platform.ExternalActions
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.nav_attendance
import edu.branevia.gicitc.app.resources.nav_check_in
import edu.branevia.gicitc.app.resources.nav_courses
import edu.branevia.gicitc.app.resources.nav_events
import edu.branevia.gicitc.app.resources.nav_home
import edu.branevia.gicitc.app.resources.nav_more
import edu.branevia.gicitc.app.resources.nav_sign_in_body
import edu.branevia.gicitc.app.resources.sign_in
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.LocalLinkHandler
import edu.branevia.gicitc.app.ui.common.LocalNotificationLinkHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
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
    // Saving state on pop and restoring it on navigate gives each tab its own back stack.
    // Switching away and back returns to the screen last open in that tab, and Back from any
    // tab leads to the start destination.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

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

// Builds the main screen's state, injected services, deep-link handling, tabs and sign-in dialog.
@Composable
fun MainScreen(onRequestSignIn: () -> Unit) {
    // App asks for it under this name; the parts below pass it on as onSignIn.
    val onSignIn = onRequestSignIn
    val viewModel = koinViewModel<MainViewModel>()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val pending by viewModel.deepLinks.pending.collectAsStateWithLifecycle()
    val env = koinInject<AppEnvironment>()
    val actions = koinInject<ExternalActions>()
    val api = koinInject<GicitcApi>()
    val scope = rememberCoroutineScope()

    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    // Null until the navigation graph has a current entry.
    val destination = backStack?.destination

    // Whether the sign-in prompt is showing.
    val askSignIn = remember { mutableStateOf(false) }

    // Signed in means a user is present; this is a key of openTarget, so the handler is rebuilt
    // when sign-in changes.
    val signedIn = state.user != null
    // Routes a deep link to its screen, asking for sign-in where the screen needs an account.
    val openTarget: (DeepLink) -> Unit = remember(signedIn, nav, state, scope, api, actions, env) {
        { link: DeepLink ->
            openDeepLink(nav, signedIn, actions, askSignIn, state, scope, env, api, link)
        }
    }
    // Handler for links tapped inside the app.
    val openLink = remember(openTarget, env) {
        { url: String -> openTargetFromLink(openTarget, env, url) }
    }
    // Handler for links delivered with a notification, together with its category.
    val openNotification = remember(openTarget, env) {
        { link: String, category: String? -> openTargetFromLinkWithCategory(openTarget, env, link, category) }
    }

    // Routes a pending deep link once it arrives and marks it as opened.
    val pendingLink = pending
    // Keyed on the pending value, so the effect runs again only when a different pending link
    // arrives.
    LaunchedEffect(pendingLink) {
        pending?.let {
            // The link is marked opened before it is routed, so routing runs after the view model
            // has been told, and a routing failure does not leave it unmarked.
            viewModel.linkOpened(it)
            openNotification(it.link, it.category)
        }
    }

    val tabs = listOf(
        Tab(HomeRoute, HomeRoute::class, { navHomeLabel() }, Icons.Filled.Home),
        Tab(CoursesRoute, CoursesRoute::class, { navCoursesLabel() }, Icons.AutoMirrored.Filled.MenuBook),
        if (state.isTeacher()) {
            // The third tab depends on the role: teachers get sessions, everyone else gets the
            // scanner, and the list follows state on each recomposition.
            Tab(TeacherSessionsRoute, TeacherSessionsRoute::class, { navAttendanceLabel() }, Icons.AutoMirrored.Filled.FactCheck)
        } else {
            Tab(ScannerRoute, ScannerRoute::class, { navCheckInLabel() }, Icons.Filled.QrCodeScanner)
        },
        Tab(EventsRoute, EventsRoute::class, { navEventsLabel() }, Icons.Filled.CalendarMonth),
        Tab(MoreRoute, MoreRoute::class, { navMoreLabel() }, Icons.Filled.Menu),
    )

    // Screens below read both handlers from composition locals instead of taking them as
    // parameters.
    CompositionLocalProvider(
        LocalLinkHandler provides openLink,
        LocalNotificationLinkHandler provides openNotification,
    ) {
        // Content can raise the same sign-in prompt through this state.
        mainContent(destination, tabs, signedIn, nav, askSignIn, state, onSignIn)
    }

    // Every button clears askSignIn, so the dialog closes before onSignIn runs.
    if (askSignIn.value) {
        AlertDialog(
            onDismissRequest = { askSignIn.value = false },
            text = { Text(stringResource(Res.string.nav_sign_in_body)) },
            confirmButton = { signInDialogConfirm(onSignIn) { askSignIn.value = false } },
            dismissButton = { signInDialogDismiss { askSignIn.value = false } },
        )
    }
}

/** The tab bar under the NavHost that holds every destination; Home is where the app opens. */
@Composable
private fun mainContent(
    destination: NavDestination?,
    tabs: List<Tab>,
    signedIn: Boolean,
    nav: NavHostController,
    askSignIn: MutableState<Boolean>,
    state: MainState,
    onSignIn: () -> Unit,
) {
    BoxWithConstraints {
        // The bar stays over the timetable only when there is room above its compact height.
        val roomy = maxHeight >= COMPACT_HEIGHT + 80.dp
        Scaffold(
            bottomBar = { mainBottomBar(destination, roomy, tabs, signedIn, nav, askSignIn, state) },
        ) { padding ->
            NavHost(
                navController = nav,
                startDestination = HomeRoute,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                addMainRoutes(nav, onSignIn)
            }
        }
    }
}

@Composable
private fun signInDialogConfirm(onSignIn: () -> Unit, dismiss: () -> Unit) {
    TextButton(
        onClick = {
            dismiss()
            onSignIn()
        },
    ) { Text(stringResource(Res.string.sign_in)) }
}

@Composable
private fun signInDialogDismiss(dismiss: () -> Unit) {
    TextButton(onClick = dismiss) { Text(stringResource(Res.string.action_cancel)) }
}

private fun requireSignIn(signedIn: Boolean, askSignIn: MutableState<Boolean>, block: () -> Unit) {
    /**
     * When signed out, block is dropped rather than queued, so the target is not opened after
     * sign-in unless the link is opened again.
     */
    if (signedIn) block() else askSignIn.value = true
}

@Composable
private fun navHomeLabel() = stringResource(Res.string.nav_home)

@Composable
private fun navCoursesLabel() = stringResource(Res.string.nav_courses)

@Composable
private fun navAttendanceLabel() = stringResource(Res.string.nav_attendance)

@Composable
private fun navCheckInLabel() = stringResource(Res.string.nav_check_in)

@Composable
private fun navEventsLabel() = stringResource(Res.string.nav_events)

@Composable
private fun navMoreLabel() = stringResource(Res.string.nav_more)

/** Routes a [DeepLink] to its destination. Items that need an account ask for sign-in first. */
private fun openDeepLink(
    nav: NavHostController, signedIn: Boolean, actions: ExternalActions,
    askSignIn: MutableState<Boolean>, state: MainState, scope: CoroutineScope,
    env: AppEnvironment, api: GicitcApi,
    target: DeepLink,
) {
    when (target) {
        is DeepLink.Event -> nav.navigate(EventDetailRoute(target.id))
        is DeepLink.Course -> nav.navigate(CourseDetailRoute(target.slug, target.chapterFolder))
        is DeepLink.Announcement -> nav.navigate(AnnouncementRoute(target.id))
        is DeepLink.CheckIn -> requireSignIn(signedIn, askSignIn) { nav.navigate(CheckInRoute(target.token)) }
        DeepLink.MyAttendance -> requireSignIn(signedIn, askSignIn) { nav.navigate(MyAttendanceRoute) }
        is DeepLink.CourseAttendance ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(CourseAttendanceRoute(target.offeringId)) }
        // Opened as a tab switch, so it keeps and restores its own back stack like the bottom
        // tabs.
        DeepLink.TeacherSessions -> requireSignIn(signedIn, askSignIn) { nav.navigateTab(TeacherSessionsRoute) }
        DeepLink.MyAbsenceRequests -> requireSignIn(signedIn, askSignIn) {
            // launchSingleTop stops a repeated link from stacking a second copy of the screen on
            // top.
            nav.navigate(MyAbsenceRequestsRoute) { launchSingleTop = true }
        }
        DeepLink.AbsenceDecisions -> requireSignIn(signedIn, askSignIn) {
            nav.navigate(AbsenceDecisionsRoute) { launchSingleTop = true }
        }
        DeepLink.MyResults -> requireSignIn(signedIn, askSignIn) { nav.navigate(MyResultsRoute) { launchSingleTop = true } }
        is DeepLink.MyTeamSet ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(MyTeamSetRoute(target.setId)) { launchSingleTop = true } }
        DeepLink.MyExams -> requireSignIn(signedIn, askSignIn) { nav.navigate(ExamsRoute) { launchSingleTop = true } }
        is DeepLink.TeamBoard -> requireSignIn(signedIn, askSignIn) {
            // Without a setId the link falls back to the list of team sets for the offering.
            val route: Any = target.setId?.let { TeamBoardRoute(target.offeringId, it) }
                ?: TeamSetsRoute(target.offeringId)
            nav.navigate(route) { launchSingleTop = true }
        }
        is DeepLink.TeamPage ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(TeamPageRoute(target.teamId)) { launchSingleTop = true } }
        is DeepLink.TeamProject -> requireSignIn(signedIn, askSignIn) {
            nav.navigate(TeamProjectRoute(target.teamId, target.projectId)) { launchSingleTop = true }
        }
        DeepLink.GroupTimetable ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(GroupTimetableRoute) { launchSingleTop = true } }
        is DeepLink.Inbox -> nav.navigate(InboxRoute(target.notifications && signedIn))
        DeepLink.Resources -> nav.navigate(ResourcesRoute)
        // Signed-out users (null user) and non-admins get no navigation and no sign-in prompt.
        DeepLink.AdminFeedback -> if (state.user?.isAdmin == true) {
            nav.navigate(AdminFeedbackRoute) { launchSingleTop = true }
        }
        is DeepLink.LiveQuiz ->
            requireSignIn(signedIn, askSignIn) { scope.launch { openLiveQuiz(actions, env, target, api) } }
        is DeepLink.Web -> actions.openInAppBrowser(target.url)
    }
}

/**
 * Opens the live quiz [target] names in the in-app browser at its join address from the user's
 * live quizzes; when the list lacks it or cannot be loaded, at the site's page for it.
 */
private suspend fun openLiveQuiz(actions: ExternalActions, env: AppEnvironment, target: DeepLink.LiveQuiz, api: GicitcApi) {
    val quiz = runSuspendCatching { api.myLiveQuizzes() }.getOrNull()?.firstOrNull { it.id == target.id }
    val url = quiz?.joinUrl?.takeIf { it.isNotBlank() } ?: "/quizzes/live/${target.id}"
    actions.openInAppBrowser(env.absoluteUrl(url))
}

private fun openTargetFromLink(
    openTarget: (DeepLink) -> Unit,
    env: AppEnvironment,
    link: String,
) = openTarget(Links.parse(link, env))

/**
 * category is handed to Links.parse along with the link.
 */
private fun openTargetFromLinkWithCategory(
    openTarget: (DeepLink) -> Unit,
    env: AppEnvironment,
    link: String,
    category: String?,
) = openTarget(Links.parse(link, env, category))

/** The check-in tab opens the scanner, asking for sign-in first; other tabs switch the nav tab. */
private fun onTabClick(
    isCheckIn: Boolean,
    signedIn: Boolean,
    nav: NavHostController,
    tab: Tab,
    askSignIn: MutableState<Boolean>,
) {
    // The sign-in check comes first, so the scanner never opens for a signed-out user.
    if (isCheckIn && !signedIn) {
        askSignIn.value = true
    } else if (isCheckIn) {
        nav.navigate(ScannerRoute) { launchSingleTop = true }
    } else {
        nav.navigateTab(tab.route)
    }
}

// The composables that draw a navigation tab's icon (with its check-in circle and badges) and its
// label.
@Composable
private fun tabIcon(isCheckIn: Boolean, tab: Tab, state: MainState) {
    // Branch order matters: the check-in tab always gets the filled circle and never a badge, even
    // if its route is one that takes a badge.
    when {
        isCheckIn -> Surface(
            modifier = Modifier.size(52.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(tab.icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = MaterialTheme.colorScheme.onPrimary)
            }
        }
        // Unread items show only a dot, without a count; a zero count falls through to the plain
        // icon.
        tab.route == MoreRoute && state.unread > 0 -> BadgedBox(
            badge = { Badge() },
        ) { Icon(tab.icon, contentDescription = null) }
        tab.route == TeacherSessionsRoute && state.pendingRequests > 0 -> BadgedBox(
            badge = { Badge { Text(DateFormats.number(state.pendingRequests, LocalAppLanguage.current)) } },
        ) { Icon(tab.icon, contentDescription = null) }
        else -> Icon(tab.icon, contentDescription = null)
    }
}

@Composable
private fun tabLabel(tab: Tab) {
    // Labels are held to one line so long translations don't wrap.
    Text(tab.label(), maxLines = 1)
}

@Composable
private fun mainBottomBar(
    destination: NavDestination?,
    roomy: Boolean,
    tabs: List<Tab>,
    signedIn: Boolean,
    nav: NavHostController,
    askSignIn: MutableState<Boolean>,
    state: MainState,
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
    state: MainState,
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

/** Open the announcement with the given [id]. */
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

/**
 * Opens a download in the viewer matching its type: saved pages open as an offline page,
 * everything else opens in the PDF viewer.
 */
private fun NavHostController.openDownloadItem(item: String) {
    // The path string is passed on unchanged. Only DownloadRepository.isPage chooses the
    // destination.
    if (DownloadRepository.isPage(item)) navigate(OfflinePageRoute(item)) else navigate(PdfRoute(item))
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

// Held sessions open their summary, others the live list; sessions without an id are ignored.
private fun NavHostController.navigateToSession(s: TaughtSession) {
    // A session with a null sessionId produces no navigation at all. Otherwise held sessions open
    // their summary and the rest open the live list.
    val id = s.sessionId ?: return
    navigate(if (s.held) SessionSummaryRoute(id) else LiveListRoute(id))
}

/** Open the teaching report for [teacherId]. */
private fun navigateToTeachingReport(nav: NavHostController, teacherId: Long) {
    nav.navigate(TeachingReportRoute(teacherId = teacherId))
}

/** Open the page route for [page]. */
private fun navigateToPage(nav: NavHostController, page: String) {
    nav.navigate(PageRoute(slug = page))
}

// Registers every destination of the main NavHost; each screen receives the shared controller.
private fun NavGraphBuilder.addMainRoutes(nav: NavHostController, onSignIn: () -> Unit) {
    // Inside each content lambda, this is the AnimatedContentScope of the enter/exit transition
    // and it is the NavBackStackEntry. Passing both lets a screen read its typed route arguments
    // and keep state scoped to that entry, so the two arguments must stay in this order.
    composable<ChangePasswordRoute> { ChangePasswordRouteContent(nav, this, it) }
}

/**
 * Finishing and backing out both pop a single entry and return to whatever opened this screen,
 * such as the profile.
 */
@Composable
private fun ChangePasswordRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Opened from the profile, so the change is not forced.
    ChangePasswordScreen(
        false,
        onBack = { nav.popBackStack() },
        onDone = { nav.popBackStack() },
    )
}
