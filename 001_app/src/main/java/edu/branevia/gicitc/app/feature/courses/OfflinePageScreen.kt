/*
 * Shows one downloaded page from local storage, identified by downloadId, inside the app's
 * scaffold, with an optional banner when a newer version exists. The view model supplies a state
 * holding the item, its source url, a loading flag, an updated flag and a version. The body picks
 * between the page, a "missing" message and a loading indicator. Link clicks inside the page are
 * resolved against the source url and then routed to the web opener or to external actions.
 * Deleting goes through a confirmation dialog that hands onBack to the view model.
 */
package edu.branevia.gicitc.app.feature.courses

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.data.offline.OfflinePages
import edu.branevia.gicitc.app.platform.ExternalActions
import edu.branevia.gicitc.app.platform.OfflinePageView
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.courses_offline_delete
import edu.branevia.gicitc.app.resources.downloads_delete_confirm
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_delete
import edu.branevia.gicitc.app.resources.offline_page_missing
import edu.branevia.gicitc.app.resources.offline_page_updated
import edu.branevia.gicitc.app.resources.web_open_in_browser
import edu.branevia.gicitc.app.resources.action_retry
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadingPage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.rememberWebOpener
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** A downloaded page shown inside the app. */
@Composable
fun OfflinePageScreen(downloadId: String, onBack: () -> Unit) {
    // The downloadId is passed as a Koin parameter, so each id gets a view model built for that
    // download.
    val vm = koinViewModel<OfflinePageViewModel> { parametersOf(downloadId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val externalOpen = rememberWebOpener()
    val actions = koinInject<ExternalActions>()
    // Plain remember, not rememberSaveable, so an open dialog is closed again after a
    // configuration change.
    var confirmDelete by remember { mutableStateOf(false) }
    val item = state.item

    AppScaffold(
        title = item?.title.orEmpty(),
        onBack = onBack,
        actions = {
            state.url?.let { url ->
                IconButton(onClick = { externalOpen(url) }) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = stringResource(Res.string.web_open_in_browser))
                }
            }
            item?.let {
                IconButton(onClick = { confirmDelete = true }) {
                    Icon(Icons.Default.Delete, contentDescription = stringResource(Res.string.courses_offline_delete))
                }
            }
        },
    ) { inner ->
        when {
            // Order matters: an existing item is shown even while loading is still true, and the
            // missing message shows only once loading has finished with no item.
            item != null -> Column(Modifier.fillMaxSize().padding(inner)) {
                if (state.updated) {
                    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                stringResource(Res.string.offline_page_updated),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The banner's button asks the view model to show the update; the
                            // banner stays only while state.updated is true.
                            TextButton(onClick = vm::showUpdate) { Text(stringResource(Res.string.action_retry)) }
                        }
                    }
                }
                // Keyed on version so the view is rebuilt when the page version changes.
                key(state.version) {
                    OfflinePageView(
                        path = item.localPath,
                        onLink = { clicked ->
                            val resolved = state.url?.let { OfflinePages.linkTarget(clicked, item.localPath, it) } ?: clicked
                            when {
                                // Absolute web links open through the shared web opener.
                                resolved.startsWith("http://") || resolved.startsWith("https://") ->
                                    externalOpen(resolved)
                                // Paths starting with "/" also go to the web opener rather than to
                                // external actions.
                                resolved.startsWith("/") -> externalOpen(resolved)
                                // Other schemes, for example "mailto:a", go to external actions;
                                // links starting with "file:" match no branch and are ignored.
                                !resolved.startsWith("file:") -> actions.openExternal(resolved)
                            }
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                    )
                }
            }
            // Loading finished and no item was found.
            !state.loading -> MessagePage(message = stringResource(Res.string.offline_page_missing), modifier = Modifier.padding(inner))
            else -> LoadingPage(Modifier.padding(inner))
        }
    }

    // Both conditions are checked, so the dialog disappears if the item goes away while
    // confirmDelete is still true.
    if (confirmDelete && item != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; vm.delete(onBack) }) {
                    Text(stringResource(Res.string.action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text(stringResource(Res.string.action_cancel)) }
            },
            text = { Text(stringResource(Res.string.downloads_delete_confirm, item.title)) },
        )
    }
}
