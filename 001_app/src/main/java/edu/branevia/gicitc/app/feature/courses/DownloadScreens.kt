/*
 * Compose screens for downloaded course material. DownloadDialogs shows dialogs driven by a
 * DownloadController's flows. DownloadsScreen lists saved downloads and asks before deleting one.
 * PdfViewerScreen loads a single download by id through a view model. Every screen collects its
 * flows with collectAsStateWithLifecycle, so content and dialogs recompose whenever those flows
 * emit, and formatSize turns byte counts into B, KB or MB labels.
 */
package edu.branevia.gicitc.app.feature.courses

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import edu.branevia.gicitc.app.data.repo.DownloadItem
import edu.branevia.gicitc.app.platform.PdfDocumentView
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_delete
import edu.branevia.gicitc.app.resources.action_ok
import edu.branevia.gicitc.app.resources.download_failed_title
import edu.branevia.gicitc.app.resources.downloads_delete_confirm
import edu.branevia.gicitc.app.resources.downloads_empty
import edu.branevia.gicitc.app.resources.downloads_title
import edu.branevia.gicitc.app.resources.material_download_confirm_action
import edu.branevia.gicitc.app.resources.material_download_confirm_text
import edu.branevia.gicitc.app.resources.pdf_missing
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.errorText

@Composable
fun DownloadDialogs(controller: DownloadController) {
    // The two flows are read separately, so when both are non-null the confirmation and error
    // dialogs are composed together.
    val pending by controller.pendingConfirmation.collectAsStateWithLifecycle()
    val error by controller.error.collectAsStateWithLifecycle()
    // Only whether a confirmation is pending matters here, and its value is not read; confirm and
    // dismissConfirmation on the controller decide what happens next.
    pending?.let {
        AlertDialog(
            onDismissRequest = controller::dismissConfirmation,
            text = { Text(stringResource(Res.string.material_download_confirm_text)) },
            confirmButton = { TextButton(onClick = controller::confirm) { Text(stringResource(Res.string.material_download_confirm_action)) } },
            dismissButton = { TextButton(onClick = controller::dismissConfirmation) { Text(stringResource(Res.string.action_cancel)) } },
        )
    }
    // The error value itself goes to errorText for the message, and dismissError is the only way
    // this dialog closes.
    error?.let {
        AlertDialog(
            onDismissRequest = controller::dismissError,
            title = { Text(stringResource(Res.string.download_failed_title)) },
            text = { Text(errorText(it)) },
            confirmButton = {
                TextButton(onClick = controller::dismissError) { Text(stringResource(Res.string.action_ok)) }
            },
        )
    }
}

@Composable
fun DownloadsScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    val viewModel = koinViewModel<DownloadsViewModel>()
    val items by viewModel.items.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current
    // The row picked for deletion is held with remember, so it survives recomposition but not the
    // screen leaving composition.
    var toDelete by remember { mutableStateOf<DownloadItem?>(null) }
    AppScaffold(stringResource(Res.string.downloads_title), onBack) {
        // While items is null the body draws nothing, so the empty message appears only for a list
        // that has actually arrived empty.
        val list = items ?: return@AppScaffold
        if (list.isEmpty()) {
            MessagePage(Icons.Filled.DownloadDone, stringResource(Res.string.downloads_empty), modifier = Modifier.padding(it))
        } else {
            LazyColumn(Modifier.padding(it), contentPadding = PaddingValues(vertical = 8.dp)) {
                // Keying by id keeps each row's composition tied to its download when items are
                // removed or reordered.
                items(list, key = { item -> item.id }) { item ->
                    DownloadItemRow(item, onOpen, language) { toDelete = item }
                }
            }
        }
    }
    // Confirming calls delete and then clears the selection, while cancelling or dismissing only
    // clears it.
    toDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { toDelete = null },
            text = { Text(stringResource(Res.string.downloads_delete_confirm, item.title)) },
            confirmButton = {
                TextButton(onClick = { viewModel.delete(item.id); toDelete = null }) { Text(stringResource(Res.string.action_delete)) }
            },
            dismissButton = { TextButton(onClick = { toDelete = null }) { Text(stringResource(Res.string.action_cancel)) } },
        )
    }
}

@Composable
fun PdfViewerScreen(downloadId: String, onBack: () -> Unit) {
    // parametersOf hands downloadId to the Koin definition, which is how the view model knows
    // which download to load.
    val viewModel = koinViewModel<PdfViewModel> { parametersOf(downloadId) }
    val state by viewModel.item.collectAsStateWithLifecycle()
    // The bar shows "PDF" until the item resolves.
    AppScaffold(state.value?.title ?: "PDF", onBack) {
        val item = state.value
        if (item != null) {
            PdfDocumentView(item.localPath, Modifier.fillMaxSize().padding(it))
        } else if (!state.loading) {
            MessagePage(message = stringResource(Res.string.pdf_missing), modifier = Modifier.padding(it))
        }
    }
}

/**
 * MB keeps one truncated decimal: 1_572_864 bytes times 10 is 15_728_640, integer division by
 * 1_048_576 gives 15, and 15 / 10.0 gives "1.5 MB". KB is truncated too, so 1536 becomes "1 KB".
 */
fun formatSize(bytes: Long): String = when {
    bytes >= 1_048_576 -> "${bytes * 10 / 1_048_576 / 10.0} MB"
    bytes >= 1024 -> "${bytes / 1024} KB"
    else -> "$bytes B"
}
