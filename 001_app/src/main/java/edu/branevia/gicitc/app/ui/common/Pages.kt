/*
 * Page frames and states shared by screens. AppScaffold draws the top bar. Full-page views cover a
 * message, a message with an action, loading, and an empty list. For loaded data, LoadableContent
 * picks between content, an error page and a spinner from a Loadable's data and error. Once data
 * exists, statusHeader takes over the refresh bar, the update time and later errors as the first
 * item of a lazy list, so the content stays visible.
 */
package edu.branevia.gicitc.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_back
import edu.branevia.gicitc.app.resources.action_retry
import org.jetbrains.compose.resources.stringResource

/**
 * Every screen's frame: a top bar with [title], a back arrow only when [onBack] is set (tab roots
 * such as More have none), [actions] at the end and an optional snackbar host.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    snackbarHostState: SnackbarHostState? = null,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The scaffold's inner padding is passed to content unchanged, and callers must apply it or
    // their content runs under the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    if (onBack != null) {
                        // The back arrow is drawn only when onBack is given, so tab roots pass
                        // null and show no navigation icon.
                        IconButton(onClick = onBack) {
                            // The auto-mirrored arrow points the other way in right-to-left
                            // layouts.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.action_back))
                        }
                    }
                },
                actions = actions,
            )
        },
        snackbarHost = { snackbarHostState?.let { SnackbarHost(it) } },
        content = content,
    )
}

/** A whole page given to one message, with an optional icon above it. */
@Composable
fun MessagePage(icon: ImageVector? = null, message: String, modifier: Modifier = Modifier) {
    // The call passes no action, so the page never shows a button.
    NoticePage(message, icon, modifier = modifier)
}

/** [MessagePage] with a button under the message, e.g. Retry after a failed first load. */
@Composable
fun NoticePage(
    message: String,
    icon: ImageVector?,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // spacedBy with CenterVertically keeps 16dp gaps and centres the icon, message and button as
    // one group in the page.
    Column(
        modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        icon?.let { Icon(it, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        Text(message, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        // A button appears only when both the label and the callback are given; if either is
        // missing, the message stands alone.
        if (actionLabel != null && onAction != null) OutlinedButton(onClick = onAction) { Text(actionLabel) }
    }
}

/** A page still waiting for its first data. */
@Composable
fun LoadingPage(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

/**
 * An empty list's message. Inside a lazy list pass [scrollable] = false: the list scrolls it, and
 * a list item cannot fill the height.
 */
@Composable
fun EmptyPage(title: String, detail: String? = null, scrollable: Boolean = true, modifier: Modifier = Modifier) {
    // A scrollable page fills the screen and can scroll on short windows. The lazy-list form only
    // fills the width and leaves scrolling to the list.
    val outer = if (scrollable) modifier.fillMaxSize().verticalScroll(rememberScrollState()) else modifier.fillMaxWidth()
    Column(
        outer.padding(horizontal = 32.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        detail?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Shows [content] as soon as there is data, cached or fresh; before that the error with Retry, or
 * the loading page. Errors while data shows are the [statusHeader]'s to tell.
 */
@Composable
fun <T> LoadableContent(
    state: Loadable<T>,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    val data = state.data
    val error = state.error
    // Data wins over error. A failed refresh over cached data still shows the content, and the
    // full-page error with Retry appears only when nothing has loaded. Only with neither data nor
    // error does the spinner show.
    when {
        data != null -> Box(modifier) { content(data) }
        error != null -> NoticePage(errorText(error), Icons.Filled.CloudOff, stringResource(Res.string.action_retry), onRetry, modifier)
        else -> LoadingPage(modifier)
    }
}

/** The first list item: a bar while refreshing, when the data was updated, and a failed refresh with Retry. */
fun LazyListScope.statusHeader(state: Loadable<*>, onRetry: () -> Unit) {
    // The fixed key and content type keep this item's identity across list updates, so the list
    // does not treat it as a new item.
    item(key = "status-header", contentType = "status-header") {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The bar shows while a refresh runs over data already shown. The first load uses
            // LoadingPage instead.
            if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
            LastUpdated(state.updatedAt)
            state.error?.let { ErrorBanner(it, onRetry) }
        }
    }
}
