/*
 * Link-opening hooks for Compose. Two composition locals do nothing until a screen provides real
 * handlers. A helper opens a site path or URL outside the app after making it absolute against the
 * app's address.
 */
package edu.branevia.gicitc.app.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.platform.ExternalActions
import org.koin.compose.koinInject

/**
 * Opens a link tapped inside the app: a site link opens its screen, anything else the browser.
 * MainScreen provides it; outside it (sign-in, previews) a tap does nothing.
 */
val LocalLinkHandler = staticCompositionLocalOf<(String) -> Unit> { {} }

/** Opens a notification's link; the category picks between targets that share a link (Links.parse). */
val LocalNotificationLinkHandler = staticCompositionLocalOf<(link: String, category: String?) -> Unit> { { _, _ -> } }

/** Opens a site path or a full URL in the system browser, for pages the app has no screen for. */
@Composable
fun rememberWebOpener(): (String) -> Unit {
    val actions = koinInject<ExternalActions>()
    val env = koinInject<AppEnvironment>()
    // remember keeps the same lambda across recompositions until ExternalActions or AppEnvironment
    // changes. This way callers passing it on do not see a new function on every recomposition.
    return remember(actions, env) { { url: String -> actions.openExternal(env.absoluteUrl(url)) } }
}
