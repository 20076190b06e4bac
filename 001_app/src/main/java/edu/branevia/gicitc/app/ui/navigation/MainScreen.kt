/*
 * Hosts the app shell: a bottom navigation bar over one NavHost that registers every destination
 * and turns each screen's events into calls on a single shared NavHostController. MainScreen
 * collects MainViewModel state and pending notification links, builds the tab list, and provides
 * link handlers through composition locals, so any screen can turn a URL into a DeepLink with
 * Links.parse and route it through openDeepLink. Destinations that need an account go through
 * requireSignIn, which either runs the navigation or sets the shared askSignIn flag that shows the
 * sign-in AlertDialog. The bottom bar reads the current back stack destination to mark the
 * selected tab and to hide itself on full-screen routes. Each RouteContent function rebuilds its
 * typed route from the back stack entry with toRoute and maps the screen's callbacks to navigate,
 * popBackStack or navigateUp.
 */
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
import androidx.navigation.toRoute
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.DeepLink
import edu.branevia.gicitc.app.core.Links
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.data.api.TaughtSession
import edu.branevia.gicitc.app.data.auth.isAdmin
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.feature.admin.AdminFeedbackScreen
import edu.branevia.gicitc.app.feature.admin.AdminUsersScreen
import edu.branevia.gicitc.app.feature.admin.DepartmentDeviceScreen
import edu.branevia.gicitc.app.feature.attendance.CheckInScreen
import edu.branevia.gicitc.app.feature.attendance.CourseAttendanceScreen
import edu.branevia.gicitc.app.feature.attendance.DeviceScreen
import edu.branevia.gicitc.app.feature.attendance.MyAbsenceRequestsScreen
import edu.branevia.gicitc.app.feature.attendance.MyAttendanceScreen
import edu.branevia.gicitc.app.feature.attendance.NewAbsenceRequestScreen
import edu.branevia.gicitc.app.feature.attendance.ScannerScreen
import edu.branevia.gicitc.app.feature.auth.ChangePasswordScreen
import edu.branevia.gicitc.app.feature.courses.ChapterScreen
import edu.branevia.gicitc.app.feature.courses.CourseDetailScreen
import edu.branevia.gicitc.app.feature.courses.CourseListScreen
import edu.branevia.gicitc.app.feature.courses.DownloadsScreen
import edu.branevia.gicitc.app.feature.courses.OfflinePageScreen
import edu.branevia.gicitc.app.feature.courses.PdfViewerScreen
import edu.branevia.gicitc.app.feature.courses.QuizScreen
import edu.branevia.gicitc.app.feature.events.EventDetailScreen
import edu.branevia.gicitc.app.feature.events.EventListScreen
import edu.branevia.gicitc.app.feature.events.TicketScreen
import edu.branevia.gicitc.app.feature.exams.ExamDetailScreen
import edu.branevia.gicitc.app.feature.exams.ExamEventsScreen
import edu.branevia.gicitc.app.feature.exams.ExamPaperScreen
import edu.branevia.gicitc.app.feature.exams.ExamsScreen
import edu.branevia.gicitc.app.feature.home.HomeScreen
import edu.branevia.gicitc.app.feature.inbox.AnnouncementScreen
import edu.branevia.gicitc.app.feature.inbox.InboxScreen
import edu.branevia.gicitc.app.feature.inbox.NotificationPrefsScreen
import edu.branevia.gicitc.app.feature.more.FeedbackScreen
import edu.branevia.gicitc.app.feature.more.MoreScreen
import edu.branevia.gicitc.app.feature.more.PageScreen
import edu.branevia.gicitc.app.feature.more.ProfileScreen
import edu.branevia.gicitc.app.feature.more.ReleaseNotesScreen
import edu.branevia.gicitc.app.feature.more.ResourcesScreen
import edu.branevia.gicitc.app.feature.more.SearchScreen
import edu.branevia.gicitc.app.feature.more.SettingsScreen
import edu.branevia.gicitc.app.feature.results.RankingsScreen
import edu.branevia.gicitc.app.feature.results.ResultsScreen
import edu.branevia.gicitc.app.feature.results.ScoresScreen
import edu.branevia.gicitc.app.feature.teacher.AbsenceDecisionsScreen
import edu.branevia.gicitc.app.feature.teacher.LiveListScreen
import edu.branevia.gicitc.app.feature.teacher.PrintedQrScreen
import edu.branevia.gicitc.app.feature.teacher.QrDisplayScreen
import edu.branevia.gicitc.app.feature.teacher.RollCallScreen
import edu.branevia.gicitc.app.feature.teacher.SessionSummaryScreen
import edu.branevia.gicitc.app.feature.teacher.SessionTotalsScreen
import edu.branevia.gicitc.app.feature.teacher.TeacherSessionsScreen
import edu.branevia.gicitc.app.feature.teacher.TeachingReportScreen
import edu.branevia.gicitc.app.feature.teacher.TeachingTeachersScreen
import edu.branevia.gicitc.app.feature.teacher.UnmarkedLabsScreen
import edu.branevia.gicitc.app.feature.teams.MyTeamSetScreen
import edu.branevia.gicitc.app.feature.teams.MyTeamsScreen
import edu.branevia.gicitc.app.feature.teams.TeachTeamsScreen
import edu.branevia.gicitc.app.feature.teams.TeamBoardScreen
import edu.branevia.gicitc.app.feature.teams.TeamPageScreen
import edu.branevia.gicitc.app.feature.teams.TeamProjectScreen
import edu.branevia.gicitc.app.feature.teams.TeamSetsScreen
import edu.branevia.gicitc.app.feature.timetable.COMPACT_HEIGHT
import edu.branevia.gicitc.app.feature.timetable.TimetableScreen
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
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Route classes on which mainBottomBar hides the navigation bar. They are matched against the
 * current destination through isAny, so listing a route class here is enough to hide the bar on
 * it.
 */
private val fullScreen = listOf(
    ScannerRoute::class, CheckInRoute::class, QrDisplayRoute::class,
    PdfRoute::class, OfflinePageRoute::class, ExamPaperRoute::class,
)

/**
 * True when the destination matches any listed route class through hasRoute. A null destination,
 * as before the NavHost has pushed its start destination, counts as no match, so the bar is shown
 * in that state.
 */
private fun NavDestination?.isAny(classes: List<KClass<*>>): Boolean =
    this?.let { dest -> classes.any { dest.hasRoute(it) } } ?: false

/**
 * Used by the bottom-bar tabs and by the links that jump straight to a tab (teacher sessions from
 * a deep link, teacher sessions and events from home), so all of these get the same per-tab back
 * stack behaviour.
 */
private fun NavController.navigateTab(route: Any) = navigate(route) {
    // Pops to the start destination and saves the stack, so switching tabs restores each tab's
    // state without piling up copies.
    // Saving state on pop and restoring it on navigate gives each tab its own back stack.
    // Switching away and back returns to the screen last open in that tab, and Back from any
    // tab leads to the start destination.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    // Tapping the tab whose screen is already on top reuses that entry instead of pushing a second
    // copy.
    launchSingleTop = true
    // Brings back the stack that an earlier popUpTo with saveState stored for this route, if there
    // is one. Without this flag the saved state would be kept but never used, and each tab switch
    // would start the tab from its root screen.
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
    /**
     * Koin supplies the view model. Its state carries the user and the unread and pending-request
     * counts that the tab badges read.
     */
    val viewModel = koinViewModel<MainViewModel>()
    /**
     * Collected in a lifecycle-aware way, so the flow is only collected while the lifecycle is at
     * least started.
     */
    val state by viewModel.state.collectAsStateWithLifecycle()
    /**
     * The notification link waiting to be opened, or null when there is none.
     */
    val pending by viewModel.deepLinks.pending.collectAsStateWithLifecycle()
    /**
     * The environment is passed to Links.parse and turns the live quiz's relative path into an
     * absolute URL.
     */
    val env = koinInject<AppEnvironment>()
    /**
     * Opens web links and live quizzes in the in-app browser.
     */
    val actions = koinInject<ExternalActions>()
    /**
     * Used here only to look up the user's live quizzes before one is opened.
     */
    val api = koinInject<GicitcApi>()
    /**
     * Scope tied to this composition. The live quiz lookup runs in it, so leaving the composition
     * cancels a lookup still in flight.
     */
    val scope = rememberCoroutineScope()

    /**
     * A single controller for the whole shell. It goes to every destination, to the bottom bar and
     * to the deep-link router, so all of them act on one back stack.
     */
    val nav = rememberNavController()
    /**
     * Read as state, so the bar recomposes on each navigation and can update both the selected tab
     * and whether it is shown.
     */
    val backStack by nav.currentBackStackEntryAsState()
    /**
     * Null until the NavHost has built its graph and pushed the start destination.
     */
    val destination = backStack?.destination

    // Whether the sign-in prompt is showing.
    val askSignIn = remember { mutableStateOf(false) }

    /**
     * Recomputed on every recomposition from the current user. A null user means signed out, which
     * requireSignIn and the check-in tab both test.
     */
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
    // Keyed on the pending value, so the effect runs again only when a different pending link
    // arrives.
    LaunchedEffect(pending) {
        // linkOpened is called before the link is routed. The link then goes through
        // openNotification, the same handler that screens get from LocalNotificationLinkHandler,
        // so the notification's category takes part in the parsing.
        pending?.let {
            viewModel.linkOpened(it)
            openNotification(it.link, it.category)
        }
    }

    /**
     * Rebuilt on every recomposition. The third slot depends on state.isTeacher(), so a teacher
     * sees the sessions tab where others see the check-in scanner. Labels are lambdas because
     * stringResource can only be called during composition, and tabLabel calls them there.
     */
    val tabs = listOf(
        Tab(HomeRoute, HomeRoute::class, { navHomeLabel() }, Icons.Filled.Home),
        Tab(CoursesRoute, CoursesRoute::class, { navCoursesLabel() }, Icons.AutoMirrored.Filled.MenuBook),
        if (state.isTeacher()) {
            // tabIcon finds this tab by its route and badges it with state.pendingRequests.
            Tab(TeacherSessionsRoute, TeacherSessionsRoute::class, { navAttendanceLabel() }, Icons.AutoMirrored.Filled.FactCheck)
        } else {
            // navigationBarItems finds this tab by comparing its route with ScannerRoute, then
            // draws it as the raised circle and routes its taps through the sign-in check.
            Tab(ScannerRoute, ScannerRoute::class, { navCheckInLabel() }, Icons.Filled.QrCodeScanner)
        },
        Tab(EventsRoute, EventsRoute::class, { navEventsLabel() }, Icons.Filled.CalendarMonth),
        Tab(MoreRoute, MoreRoute::class, { navMoreLabel() }, Icons.Filled.Menu),
    )

    /**
     * Every screen inside the NavHost can read these handlers. Both are remembered above, so the
     * provided values change only when openTarget or env change, for example when the user signs
     * in or out.
     */
    CompositionLocalProvider(
        LocalLinkHandler provides openLink,
        LocalNotificationLinkHandler provides openNotification,
    ) {
        // Content can raise the same sign-in prompt through this state.
        mainContent(destination, tabs, signedIn, nav, askSignIn, state, onSignIn)
    }

    /**
     * The prompt stays up until one of three exits clears askSignIn: an outside dismiss, Cancel or
     * Sign in. Only Sign in also starts the sign-in flow.
     */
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
    // BoxWithConstraints exposes the available height. roomy is true when maxHeight is at least
    // COMPACT_HEIGHT + 80.dp: at exactly that height it is true, and 1.dp less makes it false.
    BoxWithConstraints {
        // The bar stays over the timetable only when there is room above its compact height.
        val roomy = maxHeight >= COMPACT_HEIGHT + 80.dp
        // The Scaffold's content padding makes room for the bottom bar. Applying it to the NavHost
        // keeps screen content from being drawn under the bar.
        Scaffold(
            bottomBar = { mainBottomBar(destination, roomy, tabs, signedIn, nav, askSignIn, state) },
        ) { padding ->
            NavHost(
                navController = nav,
                startDestination = HomeRoute,
                modifier = Modifier.fillMaxSize().padding(padding),
            ) {
                // HomeRoute must be among the routes registered here, because it is the NavHost's
                // start destination.
                addMainRoutes(nav, onSignIn)
            }
        }
    }
}

/**
 * Clears the prompt first, then starts sign-in, so the flag is already false when the sign-in flow
 * begins.
 */
@Composable
private fun signInDialogConfirm(onSignIn: () -> Unit, dismiss: () -> Unit) {
    TextButton(
        onClick = {
            dismiss()
            onSignIn()
        },
    ) { Text(stringResource(Res.string.sign_in)) }
}

/**
 * Cancel only clears the flag. The destination the user asked for is not opened.
 */
@Composable
private fun signInDialogDismiss(dismiss: () -> Unit) {
    TextButton(onClick = dismiss) { Text(stringResource(Res.string.action_cancel)) }
}

/**
 * Runs the navigation only for a signed-in user. Otherwise it raises the shared prompt and drops
 * the requested destination, because the block is not kept, so after signing in the user has to
 * open it again.
 */
private fun requireSignIn(signedIn: Boolean, askSignIn: MutableState<Boolean>, block: () -> Unit) {
    if (signedIn) block() else askSignIn.value = true
}

/**
 * Tab labels are composable functions because string resources are resolved against the current
 * locale during composition.
 */
@Composable
private fun navHomeLabel() = stringResource(Res.string.nav_home)

@Composable
private fun navCoursesLabel() = stringResource(Res.string.nav_courses)

@Composable
private fun navAttendanceLabel() = stringResource(Res.string.nav_attendance)

/**
 * The label of the third tab for users who are not teachers; that tab opens the scanner.
 */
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
    // Events, courses, announcements, the inbox and resources open without an account. Admin
    // feedback checks the user's admin flag instead, web links open in the in-app browser, and
    // every other item goes through requireSignIn.
    when (target) {
        is DeepLink.Event -> nav.navigate(EventDetailRoute(target.id))
        is DeepLink.Course -> nav.navigate(CourseDetailRoute(target.slug, target.chapterFolder))
        is DeepLink.Announcement -> nav.navigate(AnnouncementRoute(target.id))
        is DeepLink.CheckIn -> requireSignIn(signedIn, askSignIn) { nav.navigate(CheckInRoute(target.token)) }
        // Branches with no arguments are matched by equality; those that carry data are matched
        // with is.
        DeepLink.MyAttendance -> requireSignIn(signedIn, askSignIn) { nav.navigate(MyAttendanceRoute) }
        is DeepLink.CourseAttendance ->
            requireSignIn(signedIn, askSignIn) { nav.navigate(CourseAttendanceRoute(target.offeringId)) }
        // Uses navigateTab rather than navigate, so the link lands on the teacher sessions tab
        // with its saved stack, just as a tap on that tab would.
        DeepLink.TeacherSessions -> requireSignIn(signedIn, askSignIn) { nav.navigateTab(TeacherSessionsRoute) }
        // launchSingleTop reuses the top entry when this screen is already showing, instead of
        // pushing another copy.
        DeepLink.MyAbsenceRequests -> requireSignIn(signedIn, askSignIn) {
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
            // With a set id, the link goes straight to that set's board. Without one, it opens the
            // list of sets for the offering.
            val route: Any = target.setId?.let { TeamBoardRoute(target.offeringId, it) }
                ?: TeamSetsRoute(target.offeringId)
            // route is typed Any because the two branches produce different route classes.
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
        // Like the inbox just above, resources open without sign-in. The inbox asks for its
        // notifications view only when the link wants it and the user is signed in; a signed-out
        // user gets the inbox with notifications false.
        DeepLink.Resources -> nav.navigate(ResourcesRoute)
        // Only admins get anywhere. For anyone else, signed-out users included, the link does
        // nothing and no sign-in prompt appears.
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
    // The result is read with getOrNull, so a failed request gives null and falls through to the
    // fallback path instead of throwing. A list that loads but lacks the id also gives null.
    val quiz = runSuspendCatching { api.myLiveQuizzes() }.getOrNull()?.firstOrNull { it.id == target.id }
    // A blank joinUrl counts as missing. For example, id 42 with no usable join address gives the
    // path /quizzes/live/42, which is then handed to env.absoluteUrl.
    val url = quiz?.joinUrl?.takeIf { it.isNotBlank() } ?: "/quizzes/live/${target.id}"
    actions.openInAppBrowser(env.absoluteUrl(url))
}

/**
 * Parses a URL tapped inside the app and routes the result. openTarget takes a non-null DeepLink,
 * so every link that reaches here is routed somewhere.
 */
private fun openTargetFromLink(
    openTarget: (DeepLink) -> Unit,
    env: AppEnvironment,
    link: String,
) = openTarget(Links.parse(link, env))

/**
 * Works like openTargetFromLink but also passes the notification's category to Links.parse, so the
 * category can affect which DeepLink the link becomes.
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
    // Checked before the signed-in case, so a signed-out tap on check-in only raises the prompt
    // and never reaches the scanner.
    if (isCheckIn && !signedIn) {
        askSignIn.value = true
    } else if (isCheckIn) {
        // The scanner is opened with navigate rather than navigateTab, so it stacks on the current
        // tab and Back returns there. launchSingleTop keeps repeated taps from stacking scanners.
        nav.navigate(ScannerRoute) { launchSingleTop = true }
    } else {
        // Every other tab switches through navigateTab and keeps its own saved stack.
        nav.navigateTab(tab.route)
    }
}

// The composables that draw a navigation tab's icon (with its check-in circle and badges) and its
// label.
@Composable
private fun tabIcon(isCheckIn: Boolean, tab: Tab, state: MainState) {
    // Cases are tried in order. The check-in tab never shows a badge, and each other tab shows at
    // most one.
    when {
        // Drawn as a 52.dp filled circle in the primary colour with a 30.dp icon, larger than the
        // other tab icons.
        isCheckIn -> Surface(
            modifier = Modifier.size(52.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(tab.icon, contentDescription = null, modifier = Modifier.size(30.dp), tint = MaterialTheme.colorScheme.onPrimary)
            }
        }
        // The More tab shows a plain dot while there are unread items; the count itself is not
        // shown.
        tab.route == MoreRoute && state.unread > 0 -> BadgedBox(
            badge = { Badge() },
        ) { Icon(tab.icon, contentDescription = null) }
        // The teacher sessions tab shows the pending-request count as text, formatted by
        // DateFormats.number for the current app language. A count of zero shows no badge.
        tab.route == TeacherSessionsRoute && state.pendingRequests > 0 -> BadgedBox(
            badge = { Badge { Text(DateFormats.number(state.pendingRequests, LocalAppLanguage.current)) } },
        ) { Icon(tab.icon, contentDescription = null) }
        else -> Icon(tab.icon, contentDescription = null)
    }
}

/**
 * label is a composable lambda, so it is called here during composition. maxLines = 1 keeps a long
 * translation on a single line inside the bar item.
 */
@Composable
private fun tabLabel(tab: Tab) {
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
        // NavigationBar supplies the RowScope that navigationBarItems extends.
        NavigationBar { navigationBarItems(tabs, destination, signedIn, nav, askSignIn, state) }
    }
}

/**
 * Adds one item per tab, in list order.
 */
@Composable
private fun RowScope.navigationBarItems(
    tabs: List<Tab>,
    destination: NavDestination?,
    signedIn: Boolean,
    nav: NavHostController,
    askSignIn: MutableState<Boolean>,
    state: MainState,
) {
    // A tab is selected when its route class appears anywhere in the current destination's
    // hierarchy. Detail screens are separate destinations, so while one is on top no tab is
    // highlighted.
    tabs.forEach { tab ->
        val selected = destination?.hierarchy?.any { it.hasRoute(tab.routeClass) } == true
        // Compared by equality with the ScannerRoute value, so only the scanner tab counts as
        // check-in.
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

/**
 * Default options, so each call pushes a new detail entry, even for an event already open.
 */
private fun navigateToEventDetail(nav: NavHostController, id: Long) {
    nav.navigate(EventDetailRoute(id))
}

/**
 * Passes only the slug, so CourseDetailRoute's chapterFolder keeps its default. A deep link is the
 * one place in this file that sets a chapter folder.
 */
private fun navigateToCourseDetail(nav: NavHostController, slug: String) {
    nav.navigate(CourseDetailRoute(slug))
}

/**
 * launchSingleTop reuses an exam detail entry that is already on top instead of pushing another.
 */
private fun navigateToExamDetail(nav: NavHostController, id: Long) {
    nav.navigate(ExamDetailRoute(id)) { launchSingleTop = true }
}

/**
 * Opens a download in the viewer matching its type: saved pages open as an offline page,
 * everything else opens in the PDF viewer.
 */
private fun NavHostController.openDownloadItem(item: String) {
    // DownloadRepository.isPage decides from the item string alone. Both routes carry that string
    // unchanged as their downloadId.
    if (DownloadRepository.isPage(item)) navigate(OfflinePageRoute(item)) else navigate(PdfRoute(item))
}

// Opens check-in and drops the scanner screen from the back stack.
private fun NavHostController.checkInWithToken(token: String) {
    navigate(CheckInRoute(token = token)) {
        // The inclusive pop removes the scanner entry itself before check-in is pushed, so Back
        // from check-in skips the scanner.
        popUpTo<ScannerRoute> { inclusive = true }
    }
}

/**
 * Works like checkInWithToken for a code that the scanner reports. Only code is set, and the token
 * is left at its default.
 */
private fun NavHostController.checkInWithCode(code: String) {
    navigate(CheckInRoute(code = code)) {
        popUpTo<ScannerRoute> { inclusive = true }
    }
}

// Held sessions open their summary, others the live list; sessions without an id are ignored.
private fun NavHostController.navigateToSession(s: TaughtSession) {
    val id = s.sessionId ?: return
    // For example, a held session with id 7 opens SessionSummaryRoute(7), and one not yet held
    // opens LiveListRoute(7).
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
    // composable<T> registers a destination keyed by its route class. The lambda gets the
    // AnimatedContentScope as this and the back stack entry as it, and passes both on. Navigating
    // to a route class not registered here throws.
    composable<HomeRoute> { HomeRouteContent(nav, onSignIn, this, it) }
    composable<CoursesRoute> { CoursesRouteContent(nav, this, it) }
    composable<CourseDetailRoute> { CourseDetailRouteContent(nav, this, it) }
    composable<ChapterRoute> { ChapterRouteContent(nav, this, it) }
    composable<QuizRoute> { QuizRouteContent(nav, this, it) }
    composable<DownloadsRoute> { DownloadsRouteContent(nav, this, it) }
    composable<PdfRoute> { PdfRouteContent(nav, this, it) }
    composable<OfflinePageRoute> { OfflinePageRouteContent(nav, this, it) }
    composable<EventsRoute> { EventsRouteContent(nav, this, it) }
    composable<EventDetailRoute> { EventDetailRouteContent(nav, this, it) }
    composable<TicketRoute> { TicketRouteContent(nav, this, it) }
    composable<ScannerRoute> { ScannerRouteContent(nav, this, it) }
    composable<CheckInRoute> { CheckInRouteContent(nav, this, it) }
    composable<MyAttendanceRoute> { MyAttendanceRouteContent(nav, this, it) }
    composable<MyAbsenceRequestsRoute> { MyAbsenceRequestsRouteContent(nav, this, it) }
    composable<NewAbsenceRequestRoute> { NewAbsenceRequestRouteContent(nav, this, it) }
    composable<MyTeamsRoute> { MyTeamsRouteContent(nav, this, it) }
    composable<ExamsRoute> { ExamsRouteContent(nav, this, it) }
    composable<ExamDetailRoute> { ExamDetailRouteContent(nav, this, it) }
    composable<ExamEventsRoute> { ExamEventsRouteContent(nav, this, it) }
    composable<ExamPaperRoute> { ExamPaperRouteContent(nav, this, it) }
    composable<MyTeamSetRoute> { MyTeamSetRouteContent(nav, this, it) }
    composable<TeamPageRoute> { TeamPageRouteContent(nav, this, it) }
    composable<TeamProjectRoute> { TeamProjectRouteContent(nav, this, it) }
    composable<CourseAttendanceRoute> { CourseAttendanceRouteContent(nav, this, it) }
    composable<DeviceRoute> { DeviceRouteContent(nav, this, it) }
    composable<GroupTimetableRoute> { GroupTimetableRouteContent(nav, this, it) }
    composable<MyResultsRoute> { MyResultsRouteContent(nav, this, it) }
    composable<ScoresRoute> { ScoresRouteContent(nav, this, it) }
    composable<RankingsRoute> { RankingsRouteContent(nav, this, it) }
    composable<TeacherSessionsRoute> { TeacherSessionsRouteContent(nav, this, it) }
    composable<QrDisplayRoute> { QrDisplayRouteContent(nav, this, it) }
    composable<PrintedQrRoute> { PrintedQrRouteContent(nav, this, it) }
    composable<LiveListRoute> { LiveListRouteContent(nav, this, it) }
    composable<SessionSummaryRoute> { SessionSummaryRouteContent(nav, this, it) }
    composable<RollCallRoute> { RollCallRouteContent(nav, this, it) }
    composable<AbsenceDecisionsRoute> { AbsenceDecisionsRouteContent(nav, this, it) }
    composable<UnmarkedLabsRoute> { UnmarkedLabsRouteContent(nav, this, it) }
    composable<SessionTotalsRoute> { SessionTotalsRouteContent(nav, this, it) }
    composable<TeachingReportRoute> { TeachingReportRouteContent(nav, this, it) }
    composable<TeachingTeachersRoute> { TeachingTeachersRouteContent(nav, this, it) }
    composable<InboxRoute> { InboxRouteContent(nav, this, it) }
    composable<AnnouncementRoute> { AnnouncementRouteContent(nav, this, it) }
    composable<NotificationPrefsRoute> { NotificationPrefsRouteContent(nav, this, it) }
    // Home and More are the two destinations that receive onSignIn, because their screens offer
    // sign-in directly.
    composable<MoreRoute> { MoreRouteContent(nav, onSignIn, this, it) }
    composable<FeedbackRoute> { FeedbackRouteContent(nav, this, it) }
    composable<AdminUsersRoute> { AdminUsersRouteContent(nav, this, it) }
    composable<DepartmentDeviceRoute> { DepartmentDeviceRouteContent(nav, this, it) }
    composable<AdminFeedbackRoute> { AdminFeedbackRouteContent(nav, this, it) }
    composable<ResourcesRoute> { ResourcesRouteContent(nav, this, it) }
    composable<SearchRoute> { SearchRouteContent(nav, this, it) }
    composable<ProfileRoute> { ProfileRouteContent(nav, this, it) }
    composable<SettingsRoute> { SettingsRouteContent(nav, this, it) }
    composable<ReleaseNotesRoute> { ReleaseNotesRouteContent(nav, this, it) }
    composable<PageRoute> { PageRouteContent(nav, this, it) }
    composable<TeachTeamsRoute> { TeachTeamsRouteContent(nav, this, it) }
    composable<TeamSetsRoute> { TeamSetsRouteContent(nav, this, it) }
    composable<TeamBoardRoute> { TeamBoardRouteContent(nav, this, it) }
    composable<ChangePasswordRoute> { ChangePasswordRouteContent(nav, this, it) }
}

/**
 * Finishing and backing out act the same way: each pops this screen.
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

/**
 * Callbacks are remembered per controller, so CourseListScreen gets the same lambda instances
 * across recompositions.
 */
@Composable
private fun CoursesRouteContent(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    CourseListScreen(
        onCourseSelected = remember(nav) { { slug: String -> navigateToCourseDetail(nav, slug) } },
        onDownloads = remember(nav) { { nav.navigate(DownloadsRoute) } },
    )
}

/**
 * The route carries the slug and an optional chapter folder, the only route in this file whose
 * folder can come from a deep link.
 */
@Composable
private fun CourseDetailRouteContent(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<CourseDetailRoute>()
    // The trailing Unit in onBack makes the lambda return Unit instead of popBackStack's Boolean,
    // so it fits a () -> Unit parameter. onChapterSelected is keyed on route because it reads
    // route.slug.
    CourseDetailScreen(
        slug = route.slug,
        chapterFolder = route.chapterFolder,
        onBack = remember(nav) { { nav.popBackStack(); Unit } },
        onChapterSelected = remember(nav, route) {
            { number: Int -> nav.navigate(ChapterRoute(route.slug, number)) }
        },
        onAttendance = remember(nav) { { id: Long -> nav.navigate(CourseAttendanceRoute(id)) } },
        onViewMaterial = remember(nav) { { path: String -> nav.navigate(PdfRoute(path)) } },
    )
}

/**
 * The quiz route reuses this chapter's slug and number, so the quiz that opens belongs to the
 * chapter on screen.
 */
@Composable
private fun ChapterRouteContent(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<ChapterRoute>()
    ChapterScreen(
        slug = route.slug,
        number = route.number,
        onBack = remember(nav) { { nav.popBackStack(); Unit } },
        onQuiz = remember(nav, route) {
            { nav.navigate(QuizRoute(route.slug, route.number)) }
        },
        onPdf = remember(nav) { { path: String -> nav.navigate(PdfRoute(path)) } },
        onOfflinePage = remember(nav) {
            { filePath: String -> nav.navigate(OfflinePageRoute(filePath)) }
        },
    )
}

@Composable
private fun QuizRouteContent(
    nav: NavHostController,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    val route = entry.toRoute<QuizRoute>()
    QuizScreen(
        slug = route.slug,
        number = route.number,
        onBack = remember(nav) { { nav.popBackStack(); Unit } },
    )
}

/**
 * Every item opened from the list picks its viewer through openDownloadItem.
 */
@Composable
private fun DownloadsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    DownloadsScreen(
        onBack = { nav.popBackStack() },
        onOpen = { downloadId -> nav.openDownloadItem(downloadId) },
    )
}

/**
 * downloadId holds whatever string the route was created with: a download identifier from the
 * downloads list, or a material path from the course and chapter screens. PdfRoute is listed in
 * fullScreen, so the bar is hidden here.
 */
@Composable
private fun PdfRouteContent(nav: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val route = backStackEntry.toRoute<PdfRoute>()
    PdfViewerScreen(downloadId = route.downloadId, onBack = { nav.popBackStack() })
}

/**
 * Reached from the downloads list and from a chapter's saved pages. OfflinePageRoute is listed in
 * fullScreen, so the bar is hidden here.
 */
@Composable
private fun OfflinePageRouteContent(nav: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val route = backStackEntry.toRoute<OfflinePageRoute>()
    OfflinePageScreen(downloadId = route.downloadId, onBack = { nav.popBackStack() })
}

@Composable
private fun EventsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    EventListScreen(
        onOpenEvent = { id -> navigateToEventDetail(nav, id) },
    )
}

/**
 * The ticket route reuses the event id, so the ticket screen is looked up by event.
 */
@Composable
private fun EventDetailRouteContent(nav: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val route = backStackEntry.toRoute<EventDetailRoute>()
    EventDetailScreen(
        eventId = route.id,
        onBack = { nav.popBackStack() },
        onOpenTicket = { nav.navigate(TicketRoute(route.id)) },
    )
}

@Composable
private fun TicketRouteContent(nav: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val route = backStackEntry.toRoute<TicketRoute>()
    TicketScreen(eventId = route.eventId, onBack = { nav.popBackStack() })
}

// Each scan result replaces the scanner with CheckInRoute, so Back from check-in returns to
// what opened the scanner.
@Composable
private fun ScannerRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    ScannerScreen(
        onBack = { nav.popBackStack() },
        onRegisterToken = { token ->
            nav.checkInWithToken(token)
        },
        onRegisterCode = { code ->
            nav.checkInWithCode(code)
        },
    )
}

// The route object is rebuilt from the back-stack entry's arguments. The scanner
// always sets exactly one of token or code, and a check-in link sends only a token,
// so CheckInScreen must accept either one being null.
@Composable
private fun CheckInRouteContent(nav: NavHostController, scope: AnimatedContentScope, backEntry: NavBackStackEntry) {
    val route: CheckInRoute = backEntry.toRoute()
    CheckInScreen(
        token = route.token,
        code = route.code,
        onBack = { nav.popBackStack() },
        // Both exits replace the check-in screen instead of stacking on top of it.
        onScanQr = {
            nav.navigate(ScannerRoute) {
                // The inclusive pop replaces check-in with the scanner, so Back from the scanner
                // does not return to the check-in screen that was left.
                popUpTo<CheckInRoute> { inclusive = true }
            }
        },
        onManualEntry = {
            nav.navigate(DeviceRoute) {
                // The device screen replaces check-in in the same way.
                popUpTo<CheckInRoute> { inclusive = true }
            }
        },
    )
}

/**
 * A course row opens that course's attendance with default options. The absence requests link
 * keeps a single copy on top.
 */
@Composable
private fun MyAttendanceRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    MyAttendanceScreen(
        onBack = { nav.popBackStack() },
        onCourseSelected = { courseId ->
            nav.navigate(CourseAttendanceRoute(courseId))
        },
        onNavigateAbsenceRequest = {
            nav.navigate(MyAbsenceRequestsRoute) {
                launchSingleTop = true
            }
        },
    )
}

@Composable
private fun MyAbsenceRequestsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    MyAbsenceRequestsScreen(
        onBack = { nav.popBackStack() },
        onNewRequest = {
            nav.navigate(NewAbsenceRequestRoute) { launchSingleTop = true }
        },
    )
}

@Composable
private fun NewAbsenceRequestRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    NewAbsenceRequestScreen(onBack = { nav.popBackStack() })
}

// -------------------- Teams --------------------
@Composable
private fun MyTeamsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // The first lambda is onBack. The trailing lambda gets the id of the team set to open.
    MyTeamsScreen({ nav.popBackStack() }) { nav.navigate(MyTeamSetRoute(it)) }
}

// -------------------- Exams --------------------
@Composable
private fun ExamsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    ExamsScreen(
        onBack = { nav.popBackStack() },
        onExamSelected = { navigateToExamDetail(nav, it) },
    )
}

/**
 * The paper and events screens both open single-top, so a repeated tap while one is on top does
 * not stack another.
 */
@Composable
private fun ExamDetailRouteContent(nav: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val examId = backStackEntry.toRoute<ExamDetailRoute>().examId
    ExamDetailScreen(
        examId = examId,
        onBack = { nav.popBackStack() },
        onOpenPaper = { nav.navigate(ExamPaperRoute(it)) { launchSingleTop = true } },
        onOpenEvents = { nav.navigate(ExamEventsRoute(it)) { launchSingleTop = true } },
    )
}

@Composable
private fun ExamEventsRouteContent(nav: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val examId = backStackEntry.toRoute<ExamEventsRoute>().examId
    ExamEventsScreen(
        examId = examId,
        onBack = { nav.popBackStack() }
    )
}

/**
 * ExamPaperRoute is listed in fullScreen, so the bottom bar is hidden while the paper is open.
 */
@Composable
private fun ExamPaperRouteContent(nav: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val examId = backStackEntry.toRoute<ExamPaperRoute>().examId
    ExamPaperScreen(
        examId = examId,
        onBack = { nav.popBackStack() }
    )
}

/**
 * A team id from the set screen opens that team's page with default options.
 */
@Composable
private fun MyTeamSetRouteContent(nav: NavHostController, scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val setId = backStackEntry.toRoute<MyTeamSetRoute>().setId
    MyTeamSetScreen(
        setId = setId,
        onBack = { nav.popBackStack() },
        onOpenTeam = { nav.navigate(TeamPageRoute(it)) },
    )
}

/**
 * onSelect is keyed on teamId as well as nav because the lambda captures teamId. Without that key,
 * a remembered lambda could open projects under the team that was shown before.
 */
@Composable
private fun TeamPageRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val teamId = entry.toRoute<TeamPageRoute>().teamId
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onSelect = remember(nav, teamId) {
        { id: Long -> nav.navigate(TeamProjectRoute(teamId, id)) }
    }
    TeamPageScreen(
        teamId = teamId,
        onBack = onBack,
        onOpenProject = onSelect,
    )
}

@Composable
private fun TeamProjectRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<TeamProjectRoute>()
    val teamId = route.teamId
    val projectId = route.projectId
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    // Keyed on route because the lambda reads route.teamId. The trailing Unit gives the lambda a
    // Unit return type.
    val onOpenTeam = remember(nav, route) {
        {
            nav.navigate(TeamPageRoute(teamId = route.teamId)) {
                launchSingleTop = true
            }
            Unit
        }
    }
    TeamProjectScreen(
        teamId = teamId,
        projectId = projectId,
        onBack = onBack,
        onOpenTeam = onOpenTeam,
    )
}

@Composable
private fun CourseAttendanceRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val offeringId = entry.toRoute<CourseAttendanceRoute>().offeringId
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    CourseAttendanceScreen(
        offeringId = offeringId,
        onBack = onBack,
    )
}

/**
 * DeviceRoute is also opened from check-in, home and profile, and Back pops to whichever of them
 * opened it.
 */
@Composable
private fun DeviceRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    DeviceScreen(
        onBack = onBack,
    )
}

/**
 * GroupTimetableRoute is the one destination where the bottom bar depends on window height,
 * through roomy in mainContent.
 */
@Composable
private fun GroupTimetableRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    TimetableScreen(
        onBack = onBack,
    )
}

/**
 * Scores and rankings open single-top from the results screen.
 */
@Composable
private fun MyResultsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack = remember(nav) { { nav.popBackStack(); Unit } }
    val onScores = remember(nav) {
        { nav.navigate(ScoresRoute) { launchSingleTop = true }; Unit }
    }
    val onRankings = remember(nav) {
        { nav.navigate(RankingsRoute) { launchSingleTop = true }; Unit }
    }
    ResultsScreen(
        onBack = onBack,
        onScores = onScores,
        onRankings = onRankings,
    )
}

@Composable
private fun ScoresRouteContent(
    nav: NavHostController,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    // The explicit type argument on remember makes the lambda a () -> Unit, so popBackStack's
    // Boolean result is dropped.
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    val onMyAttendance = remember(nav) {
        {
            nav.navigate(MyAttendanceRoute) { launchSingleTop = true }
        }
    }
    // A score's link opens like any link in the app: its screen when there is one, else the web.
    val openLink = LocalLinkHandler.current
    // Keyed on the handler. LocalLinkHandler provides a new one when openTarget changes, for
    // example after sign-in, so the score link then follows the new sign-in state.
    val onScoreSelected = remember(openLink) { { link: String -> openLink(link) } }

    ScoresScreen(
        onBack = onBack,
        onMyAttendance = onMyAttendance,
        onScoreSelected = onScoreSelected,
    )
}

@Composable
private fun RankingsRouteContent(
    nav: NavHostController,
    @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope,
    @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
) {
    val onBack = remember<() -> Unit>(nav) { { nav.popBackStack() } }
    RankingsScreen(onBack = onBack)
}

/**
 * Each session action gets the session id. The three report screens take none and open single-top.
 */
@Composable
private fun TeacherSessionsRouteContent(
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

@Composable
private fun QrDisplayRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<QrDisplayRoute>()
    QrDisplayScreen(
        sessionId = route.sessionId,
        onBack = { nav.popBackStack() },
        onOpenLiveList = { nav.navigate(LiveListRoute(route.sessionId)) },
        onEndSession = {
            nav.navigate(SessionSummaryRoute(route.sessionId)) {
                // Ending the session replaces the QR screen with the summary, so Back from the
                // summary skips the QR display.
                popUpTo(QrDisplayRoute::class) { inclusive = true }
            }
        },
        onOpenPrintedQr = { offeringId ->
            nav.navigate(PrintedQrRoute(offeringId = offeringId, sessionId = route.sessionId))
        },
    )
}

@Composable
private fun PrintedQrRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<PrintedQrRoute>()
    PrintedQrScreen(offeringId = route.offeringId, sessionId = route.sessionId, onBack = { nav.popBackStack() })
}

@Composable
private fun LiveListRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<LiveListRoute>()
    LiveListScreen(
        sessionId = route.sessionId,
        onBack = { nav.popBackStack() },
        onViewSummary = {
            nav.navigate(SessionSummaryRoute(route.sessionId)) {
                // Without inclusive, everything above the teacher sessions screen is popped and
                // that screen stays, then the summary is pushed, so Back from the summary returns
                // to the sessions list.
                popUpTo(TeacherSessionsRoute::class) { }
            }
        },
    )
}

@Composable
private fun SessionSummaryRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<SessionSummaryRoute>()
    SessionSummaryScreen(sessionId = route.sessionId, onBack = { nav.popBackStack() })
}

@Composable
private fun RollCallRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<RollCallRoute>()
    RollCallScreen(
        sessionId = route.sessionId,
        onBack = { nav.popBackStack() },
        onComplete = {
            nav.navigate(SessionSummaryRoute(sessionId = route.sessionId)) {
                // The roll call is replaced by its summary, so Back from the summary returns to
                // whatever opened the roll call.
                popUpTo(RollCallRoute::class) { inclusive = true }
            }
        },
    )
}

@Composable
private fun AbsenceDecisionsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // These report screens can be opened single-top from home, More or the teacher sessions tab.
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    AbsenceDecisionsScreen(onBack = onBack)
}

@Composable
private fun UnmarkedLabsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    UnmarkedLabsScreen(onBack = onBack)
}

@Composable
private fun SessionTotalsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    SessionTotalsScreen(onBack = onBack)
}

// ── Inbox, its notification preferences and the announcement details it opens ──
@Composable
private fun InboxRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // notifications is true only when a deep link asked for it while the user was signed in. Home
    // and More open InboxRoute() with its default.
    val showNotifications = entry.toRoute<InboxRoute>().notifications
    InboxScreen(
        initialNotifications = showNotifications,
        onBack = { nav.popBackStack() },
        onAnnouncement = { id -> navigateToAnnouncement(nav, id) },
        onPreferences = { nav.navigate(NotificationPrefsRoute) },
    )
}

@Composable
private fun AnnouncementRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val id = entry.toRoute<AnnouncementRoute>().id
    AnnouncementScreen(
        id = id,
        onBack = { nav.popBackStack() },
    )
}

@Composable
private fun NotificationPrefsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    NotificationPrefsScreen(onBack = { nav.popBackStack() })
}

/**
 * Builds one remembered lambda per More entry. All are keyed on nav alone, because none of them
 * captures route arguments.
 */
@Composable
private fun MoreRouteContent(nav: NavHostController, onSignIn: () -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val onInbox =
        remember(
            nav,
        ) { { nav.navigate(InboxRoute()) } }
    val onMyAttendance =
        remember(
            nav,
        ) { { nav.navigate(MyAttendanceRoute) } }
    // Destinations that keep a single copy say so with launchSingleTop. Plain
    // navigate calls use default options and push a new entry on every tap.
    val onGroupTimetable = remember(nav) {
        { nav.navigate(GroupTimetableRoute) { launchSingleTop = true } }
    }
    val onMyResults = remember(nav) {
        { nav.navigate(MyResultsRoute) { launchSingleTop = true } }
    }
    val onDownloads =
        remember(
            nav,
        ) { { nav.navigate(DownloadsRoute) } }
    val onResources =
        remember(
            nav,
        ) { { nav.navigate(ResourcesRoute) } }
    val onSearch =
        remember(
            nav,
        ) { { nav.navigate(SearchRoute) } }
    val onProfile =
        remember(
            nav,
        ) { { nav.navigate(ProfileRoute) } }
    val onSettings =
        remember(
            nav,
        ) { { nav.navigate(SettingsRoute) } }
    // The page slug is passed on unchanged to navigateToPage.
    val onPage: (String) -> Unit =
        remember(
            nav,
        ) { { slug -> navigateToPage(nav, slug) } }
    val onMyAbsenceRequests =
        remember(nav) { { nav.navigate(MyAbsenceRequestsRoute) { launchSingleTop = true } } }
    val onAbsenceDecisions =
        remember(nav) { { nav.navigate(AbsenceDecisionsRoute) { launchSingleTop = true } } }

    val onUnmarkedLabs =
        remember(nav) { { nav.navigate(UnmarkedLabsRoute) { launchSingleTop = true } } }
    val onSessionTotals =
        remember(nav) { { nav.navigate(SessionTotalsRoute) { launchSingleTop = true } } }
    val onTeachingReport =
        remember(nav) {
            {
                // TeachingReportRoute() keeps its default teacherId, unlike the per-teacher report
                // that the teachers list opens.
                nav.navigate(TeachingReportRoute()) { launchSingleTop = true }
            }
        }
    val onTeachingTeachers =
        remember(nav) {
            {
                nav.navigate(TeachingTeachersRoute) { launchSingleTop = true }
            }
        }
    val onMyTeams = remember(nav) { { nav.navigate(MyTeamsRoute) { launchSingleTop = true } } }
    val onExams = remember(nav) { { nav.navigate(ExamsRoute) { launchSingleTop = true } } }
    val onTeachTeams = remember(nav) { { nav.navigate(TeachTeamsRoute) { launchSingleTop = true } } }
    // Default options, so each tap pushes a new feedback entry.
    val onFeedback = remember(nav) { { nav.navigate(FeedbackRoute) } }
    val onAdminUsers = remember(nav) { { nav.navigate(AdminUsersRoute) { launchSingleTop = true } } }
    val onAdminFeedback = remember(nav) { { nav.navigate(AdminFeedbackRoute) { launchSingleTop = true } } }
    val onDepartmentDevice = remember(nav) { { nav.navigate(DepartmentDeviceRoute) { launchSingleTop = true } } }

    // Sign-in is not a destination in this graph; it is handed to onSignIn.
    MoreScreen(
        onInbox = onInbox,
        onMyAttendance = onMyAttendance,
        onGroupTimetable = onGroupTimetable,
        onMyResults = onMyResults,
        onDownloads = onDownloads,
        onResources = onResources,
        onSearch = onSearch,
        onProfile = onProfile,
        onSettings = onSettings,
        onPage = onPage,
        onSignIn = onSignIn,
        onAbsenceRequests = onMyAbsenceRequests,
        onAbsenceDecisions = onAbsenceDecisions,
        onLabs = onUnmarkedLabs,
        onSessionTotals = onSessionTotals,
        onTeachingReport = onTeachingReport,
        onTeachingTeachers = onTeachingTeachers,
        onMyTeams = onMyTeams,
        onMyExams = onExams,
        onTeachTeams = onTeachTeams,
        onFeedback = onFeedback,
        onAdminUsers = onAdminUsers,
        onAdminFeedback = onAdminFeedback,
        onDepartmentDevice = onDepartmentDevice,
    )
}

@Composable
private fun FeedbackRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    FeedbackScreen(onBack = { nav.popBackStack() })
}

@Composable
private fun AdminUsersRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    AdminUsersScreen(onBack = { nav.popBackStack() })
}

@Composable
private fun DepartmentDeviceRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    DepartmentDeviceScreen(onBack = { nav.popBackStack() })
}

@Composable
private fun AdminFeedbackRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    AdminFeedbackScreen(onBack = { nav.popBackStack() })
}

@Composable
private fun ResourcesRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    ResourcesScreen(onBack = { nav.popBackStack() })
}

@Composable
private fun SearchRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    SearchScreen(onBack = { nav.popBackStack() })
}

/**
 * Change password and device open with default options. The device screen is the same DeviceRoute
 * that home and check-in open.
 */
@Composable
private fun ProfileRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    ProfileScreen(
        onBack = { nav.popBackStack() },
        onChangePassword = { nav.navigate(ChangePasswordRoute) },
        onDevice = { nav.navigate(DeviceRoute) },
    )
}

@Composable
private fun SettingsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    SettingsScreen(
        onBack = { nav.popBackStack() },
        onNotificationPrefs = { nav.navigate(NotificationPrefsRoute) },
        onReleaseNotes = { nav.navigate(ReleaseNotesRoute) },
    )
}

@Composable
private fun ReleaseNotesRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    ReleaseNotesScreen(onBack = { nav.popBackStack() })
}

// The slug comes from the typed route arguments stored in the back stack entry.
@Composable
private fun PageRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<PageRoute>()
    PageScreen(
        slug = route.slug,
        onBack = { nav.popBackStack() },
    )
}

/**
 * Content of the home destination: each navigation action is remembered per
 * [nav] controller and handed to [HomeScreen].
 */
@Composable
private fun HomeRouteContent(
    nav: NavHostController,
    onSignIn: () -> Unit,
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
) {
    // The scan callback opens the scanner with a plain navigate. Teacher sessions and events go
    // through navigateTab, so they land on their tab's saved stack as a tab tap would.
    HomeScreen(
        onScanClick = remember(nav) { { nav.navigate(ScannerRoute) } },
        onTeacherSessions = remember(nav) {
            { nav.navigateTab(TeacherSessionsRoute) }
        },
        onCourseSelected = remember(nav) {
            { slug: String -> navigateToCourseDetail(nav, slug) }
        },
        onInbox = remember(nav) { { nav.navigate(InboxRoute()) } },
        onEventSelected = remember(nav) {
            { id -> navigateToEventDetail(nav, id) }
        },
        onEvents = remember(nav) { { nav.navigateTab(EventsRoute) } },
        onDevice = remember(nav) { { nav.navigate(DeviceRoute) } },
        onGroupTimetable = remember(nav) {
            {
                // Here this is the NavOptionsBuilder for this single navigate call, so
                // single-top applies to this navigation only, as with the routes below.
                nav.navigate(GroupTimetableRoute) {
                    launchSingleTop = true
                }
            }
        },
        onSignIn = onSignIn,
        onMyResults = remember(nav) {
            { nav.navigate(MyResultsRoute) { launchSingleTop = true } }
        },
        onScores = remember(nav) {
            { nav.navigate(ScoresRoute) { launchSingleTop = true } }
        },
        onRankings = remember(nav) {
            { nav.navigate(RankingsRoute) { launchSingleTop = true } }
        },
        onAbsenceDecisions = remember(nav) {
            {
                nav.navigate(AbsenceDecisionsRoute) {
                    launchSingleTop = true
                }
            }
        },
        onUnmarkedLabs = remember(nav) {
            {
                nav.navigate(UnmarkedLabsRoute) {
                    launchSingleTop = true
                }
            }
        },
        onMyAttendance = remember(nav) {
            {
                nav.navigate(MyAttendanceRoute) {
                    launchSingleTop = true
                }
            }
        },
        onAttendanceSelected = remember(nav) {
            { id -> nav.navigate(CourseAttendanceRoute(id)) }
        },
    )
}

@Composable
private fun TeachTeamsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // Choosing an offering opens its team sets. Back uses navigateUp, like the other
    // team-management screens.
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    val onOpenSets = remember(nav) { { offeringId: Long -> nav.navigate(TeamSetsRoute(offeringId)) } }
    TeachTeamsScreen(onBack = onBack, onOpenSets = onOpenSets)
}

@Composable
private fun TeamSetsRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<TeamSetsRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    // Keyed on offeringId because the lambda captures it, so a board always opens under the
    // offering shown.
    val onOpenBoard = remember(nav, route.offeringId) {
        { setId: Long -> nav.navigate(TeamBoardRoute(route.offeringId, setId)) }
    }
    TeamSetsScreen(offeringId = route.offeringId, onBack = onBack, onOpenBoard = onOpenBoard)
}

@Composable
private fun TeamBoardRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    val route = entry.toRoute<TeamBoardRoute>()
    val onBack: () -> Unit = remember(nav) { { nav.navigateUp() } }
    // Keyed on nav alone, because teamId arrives as the lambda's argument and nothing from the
    // route is captured.
    val onOpenPage = remember(nav) { { teamId: Long -> nav.navigate(TeamPageRoute(teamId)) } }
    // The board needs both ids from the route, the offering and the set.
    TeamBoardScreen(offeringId = route.offeringId, setId = route.setId, onBack = onBack, onOpenPage = onOpenPage)
}

// ── Teaching flow ────────────────────
@Composable
private fun TeachingTeachersRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // A tap on a teacher opens that teacher's report with default options.
    TeachingTeachersScreen(
        onBack = { nav.popBackStack() },
        onTeacherClick = { id -> navigateToTeachingReport(nav, id) },
    )
}

@Composable
private fun TeachingReportRouteContent(nav: NavHostController, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // teacherId comes from the route. When the report is opened from More, it is the route's
    // default.
    val teacherId = entry.toRoute<TeachingReportRoute>().teacherId
    TeachingReportScreen(
        teacherId = teacherId,
        onBack = { nav.popBackStack() },
        onBackToTeachers = {
            nav.navigate(TeachingTeachersRoute) {
                // Pops the report and everything else above the start destination. saveState
                // keeps their state for a later restore.
                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                // Together with restoreState, this returns to a saved teachers list if one was
                // stored, the same way navigateTab returns to a tab.
                launchSingleTop = true
                restoreState = true
            }
        },
        onEditAttendance = { session -> nav.navigateToSession(session) },
    )
}
