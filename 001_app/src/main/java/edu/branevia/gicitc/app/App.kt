/*
 * Builds the whole app UI from a single state object held by RootViewModel, which supplies locale,
 * language, theme and session. The when block below picks exactly one screen from that state.
 * Screens call back into the view model, and each new state it emits recomposes this tree.
 * Foreground and background changes are reported to the same view model, and Coil images are
 * fetched through the Ktor client taken from ApiClients.
 */
package edu.branevia.gicitc.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.ImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory
import edu.branevia.gicitc.app.data.api.ApiClients
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.auth.SignOutReason
import edu.branevia.gicitc.app.feature.admin.ViewAsFrame
import edu.branevia.gicitc.app.feature.auth.ChangePasswordScreen
import edu.branevia.gicitc.app.feature.auth.LockScreen
import edu.branevia.gicitc.app.feature.auth.SignInScreen
import edu.branevia.gicitc.app.feature.auth.SplashScreen
import edu.branevia.gicitc.app.feature.auth.UpdateRequiredScreen
import edu.branevia.gicitc.app.platform.LocalAppLocale
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.navigation.MainScreen
import edu.branevia.gicitc.app.ui.theme.GicTheme
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Root composable: theme, locale and auth routing. */
@Composable
fun App() {
    val vm = koinViewModel<RootViewModel>()
    // Collection pauses while the lifecycle is below STARTED, so state changes made in the
    // background reach the UI on return.
    val state by vm.state.collectAsStateWithLifecycle()
    // Images load through the shared API client, looked up when the fetcher needs it.
    val clients = koinInject<ApiClients>()
    // This installs the process-wide Coil loader, so every image request in the tree goes through
    // this builder.
    setSingletonImageLoaderFactory { context ->
        ImageLoader.Builder(context)
            .components { add(KtorNetworkFetcherFactory(httpClient = { clients.api })) }
            .build()
    }

    // Tell the view model when the app enters and leaves the foreground.
    LifecycleStartEffect(vm) {
        vm.onForeground()
        // Runs when the effect leaves composition as well as on stop, and a new vm instance
        // restarts the effect.
        onStopOrDispose { vm.onBackground() }
    }

    CompositionLocalProvider(
        LocalAppLocale provides state.localeOverride,
        LocalAppLanguage provides state.language,
    ) {
        // A language change discards and rebuilds the whole subtree, resetting all remembered
        // state below.
        key(state.language) {
            GicTheme(state.theme, state.language) {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    val session = state.session
                    // Screen picker only — the Surface and theme stay up.
                    when {
                        // Branch order is priority: a required update hides everything, even an
                        // active or locked session.
                        state.updateRequired -> UpdateRequiredScreen()
                        session is SessionState.Loading -> SplashScreen()
                        // The lock is checked before password change and view-as, so a locked
                        // session never shows either.
                        session is SessionState.SignedIn && state.locked ->
                            LockScreen(onUnlock = vm::unlock, onSwitchAccount = vm::signOutFromLock)
                        session is SessionState.SignedIn && session.user.mustChangePassword ->
                            ChangePasswordScreen(mandatory = true)
                        session is SessionState.SignedIn && session.user.viewedBy != null ->
                            key(session.user.id) {
                                ViewAsFrame(viewedUser = session.user, onEndViewAs = vm::endViewAs) {
                                    MainScreen(onRequestSignIn = vm::showSignIn)
                                }
                            }
                        session is SessionState.SignedIn || state.visitor ->
                            key((session as? SessionState.SignedIn)?.user?.id) {
                                MainScreen(onRequestSignIn = vm::showSignIn)
                            }
                        else -> SignInScreen(
                            offerReauth = (session as? SessionState.SignedOut)?.reason == SignOutReason.EXPIRED,
                            onContinueAsVisitor = vm::continueAsVisitor,
                        )
                    }
                }
            }
        }
    }
}
