/*
 * Shows the app's release history as a scrollable list whose rows come from the view model's
 * loaded release notes. The screen obtains its view model from Koin, observes its state, and lets
 * LoadableContent decide between loading, error and loaded views, handing only the loaded notes to
 * the list. The view model's refresh is passed to both LoadableContent and the status header, so
 * either can trigger a reload. Each row asks the view model whether that release is installed, and
 * formats its date in the current app language.
 */
package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.ReleaseNote
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.release_notes_empty
import edu.branevia.gicitc.app.resources.release_notes_installed
import edu.branevia.gicitc.app.resources.release_notes_title
import edu.branevia.gicitc.app.resources.settings_version
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.EmptyPage
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.StatusChip
import edu.branevia.gicitc.app.ui.common.statusHeader
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/**
 * Shows the release history, with the installed release flagged.
 * An empty release list shows an empty-state note rather than a blank page.
 */
@Composable
fun ReleaseNotesScreen(onBack: () -> Unit) {
    // koinViewModel ties the instance to the current ViewModelStoreOwner, so its state outlives
    // recomposition rather than being rebuilt on each pass.
    val viewModel: ReleaseNotesViewModel = koinViewModel()
    // Collection pauses while the lifecycle is below STARTED, so a backgrounded screen does not
    // keep consuming updates.
    val state by viewModel.state.collectAsStateWithLifecycle()

    AppScaffold(title = stringResource(Res.string.release_notes_title), onBack = onBack) { padding ->
        LoadableContent(state, viewModel::refresh, Modifier.padding(padding)) { notes ->
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp)) {
                // The header gets the whole state, not just the loaded notes, and adds its items
                // ahead of the releases.
                statusHeader(state, viewModel::refresh)

                // An empty list still keeps the status header above the empty-state note, since
                // `itemsIndexed` adds nothing for it.
                if (notes.releases.isEmpty()) {
                    item { EmptyPage(stringResource(Res.string.release_notes_empty), scrollable = false) }
                }

                // Lazy list keys must be distinct. A release without a version is keyed by its
                // place in the list, as its date may be shared or missing too.
                itemsIndexed(notes.releases, key = { index, it -> it.version ?: "#$index" }) { _, release ->
                    ReleaseItem(release, viewModel.isInstalled(release))
                }
            }
        }
    }
}

/**
 * Draws a headline row of version, optional installed chip and optional date, then one bulleted
 * line per note.
 */
@Composable
private fun ReleaseItem(release: ReleaseNote, installed: Boolean) {
    val language = LocalAppLanguage.current
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A release without a version gets empty text here, but its chip and date still render
            // beside it.
            Text(
                text = release.version?.let { stringResource(Res.string.settings_version, it) } ?: "",
                style = MaterialTheme.typography.titleMedium,
            )
            if (installed) {
                StatusChip(
                    text = stringResource(Res.string.release_notes_installed),
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            release.date?.let {
                // weight(1f) gives the date whatever width the version and chip leave over, so a
                // long date wraps inside that space.
                Text(
                    text = DateFormats.date(it, language),
                    modifier = Modifier.weight(1f).padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // A release with no notes shows only its headline row.
        release.notes.forEach { note ->
            Row(Modifier.padding(top = 6.dp)) {
                // The bullet and the note are separate Texts in a Row, so a wrapped note's later
                // lines line up after the bullet, not beneath it.
                Text(text = "\u2022", modifier = Modifier.padding(end = 8.dp))
                Text(text = note)
            }
        }
    }
}
