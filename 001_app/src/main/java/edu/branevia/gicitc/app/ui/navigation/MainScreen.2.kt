package edu.branevia.gicitc.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FactCheck
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.DeepLink
import edu.branevia.gicitc.app.data.api.GicitcApi
import edu.branevia.gicitc.app.platform.ExternalActions
import edu.branevia.gicitc.app.ui.common.LocalLinkHandler
import edu.branevia.gicitc.app.ui.common.LocalNotificationLinkHandler
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.nav_sign_in_body
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// Builds the main screen's state, injected services, deep-link handling, tabs and sign-in dialog.
@Composable
fun MainScreen(onSignIn: () -> Unit) {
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
    var askSignIn by remember { mutableStateOf(false) }

    // Signed in means a user is present; this is a key of openTarget, so the handler is rebuilt
    // when sign-in changes.
    val signedIn = state.user != null
    // Routes a deep link to its screen, asking for sign-in where the screen needs an account.
    val openTarget: (DeepLink) -> Unit = remember(signedIn, nav, state, scope, api, actions, env) {
        { link: DeepLink ->
            when (link) {
                is DeepLink.JoinSection -> {
                    if (signedIn) {
                        // Tab 0 opens the section on its first tab.
                        nav.navigate(SectionRoute(sectionId = link.sectionId, tab = 0))
                    } else {
                        // Only the prompt is shown; this link triggers no navigation.
                        askSignIn = true
                    }
                }
                is DeepLink.AttendanceRoster ->
                    nav.navigate(AttendanceConfirmRoute(token = link.token)) { launchSingleTop = true }
                is DeepLink.DistrictAttendanceRoster ->
                    nav.navigate(DistrictAttendanceConfirmRoute(token = link.token)) { launchSingleTop = true }
                is DeepLink.Redeem ->
                    if (signedIn) nav.navigate(RedeemRoute(code = link.code)) { launchSingleTop = true }
                    else askSignIn = true
                is DeepLink.MyBooklets ->
                    if (signedIn) nav.navigate(MyBookletsRoute) { launchSingleTop = true }
                    else askSignIn = true
                is DeepLink.CertificateVerification -> {
                    // Checked in the background; a token reported invalid is handed to the
                    // system link handler, anything else opens the verification screen.
                    scope.launch {
                        // Any thrown exception becomes a "network" error, which is not "invalid",
                        // so the verification screen still opens when the check cannot be made.
                        val result = runCatching { api.verifyCertificate(link.token) }
                            .getOrElse { edu.branevia.gicitc.app.data.api.CertificateVerification.error("network") }
                        if (result.error == "invalid") actions.openLink("${env.publicSiteUrl}/verify/${link.token}")
                        else nav.navigate(VerifyCertificateRoute(token = link.token)) { launchSingleTop = true }
                    }
                }
                is DeepLink.StoreProduct ->
                    nav.navigate(StoreProductRoute(slug = link.slug)) { launchSingleTop = true }
            }
        }
    }
    // Handler for links tapped inside the app.
    val openLink = remember(openTarget, env) {
        { url: String -> openLinkTarget(openTarget, env, url) }
    }
    // Handler for links delivered with a notification, together with its category.
    val openNotification = remember(openTarget, env) {
        { link: String, category: String -> openNotificationTarget(openTarget, env, link, category) }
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
        Tab(HomeRoute, HomeRoute::class, { homeTabLabel() }, Icons.Filled.Home),
        Tab(CoursesRoute, CoursesRoute::class, { coursesTabLabel() }, Icons.AutoMirrored.Filled.MenuBook),
        if (state.isTeacher()) {
            // The third tab depends on the role: teachers get sessions, everyone else gets the
            // scanner, and the list follows state on each recomposition.
            Tab(TeacherSessionsRoute, TeacherSessionsRoute::class, { teacherSessionsTabLabel() }, Icons.AutoMirrored.Filled.FactCheck)
        } else {
            Tab(ScannerRoute, ScannerRoute::class, { scannerTabLabel() }, Icons.Filled.QrCodeScanner)
        },
        Tab(EventsRoute, EventsRoute::class, { eventsTabLabel() }, Icons.Filled.CalendarMonth),
        Tab(MoreRoute, MoreRoute::class, { moreTabLabel() }, Icons.Filled.Menu),
    )

    // Screens below read both handlers from composition locals instead of taking them as
    // parameters.
    CompositionLocalProvider(
        LocalLinkHandler provides openLink,
        LocalNotificationLinkHandler provides openNotification,
    ) {
        // Content can raise the same sign-in prompt through this callback.
        mainContent(destination, tabs, signedIn, nav, { askSignIn = true }, state, onSignIn)
    }

    if (askSignIn) {
        AlertDialog(
            onDismissRequest = { askSignIn = false },
            text = { Text(stringResource(Res.string.nav_sign_in_body)) },
            confirmButton = { signInDialogConfirm(onSignIn) { askSignIn = false } },
            dismissButton = { signInDialogDismiss { askSignIn = false } },
        )
    }
}
