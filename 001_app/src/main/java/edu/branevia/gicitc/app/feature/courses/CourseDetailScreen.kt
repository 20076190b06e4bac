/*
 * Renders one course from a CourseDetailViewModel keyed by slug. A header item holds the title,
 * credits, description, outcomes, site link and attendance button. Chapter and material lists
 * follow in the same LazyColumn. Loading, errors and refresh go through LoadableContent and
 * statusHeader with viewModel::refresh. A deep-linked chapter folder is opened once the course
 * data contains it, guarded by a saveable flag. PDF materials are downloaded through the view
 * model's controller, whose progress map the material rows read, and that controller's dialogs are
 * composed after the scaffold.
 */
package edu.branevia.gicitc.app.feature.courses

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.localized
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.courses_chapters
import edu.branevia.gicitc.app.resources.courses_credits
import edu.branevia.gicitc.app.resources.courses_materials
import edu.branevia.gicitc.app.resources.courses_outcomes
import edu.branevia.gicitc.app.resources.courses_site
import edu.branevia.gicitc.app.resources.nav_attendance
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.LocalLinkHandler
import edu.branevia.gicitc.app.ui.common.statusHeader
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * One course: header, chapters, materials. A PDF material downloads, then opens through
 * [onViewMaterial]; any other material is a link. A [chapterFolder] from a deep link opens its
 * chapter once the course is known.
 */
@Composable
fun CourseDetailScreen(
    slug: String,
    chapterFolder: String?,
    onBack: () -> Unit,
    onChapterSelected: (Int) -> Unit,
    onAttendance: (Long) -> Unit,
    onViewMaterial: (String) -> Unit,
) {
    val viewModel = koinViewModel<CourseDetailViewModel> { parametersOf(slug) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val progress by viewModel.downloads.progress.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current
    val openLink = LocalLinkHandler.current
    // course is null until data has loaded; the title and the deep-link effect both handle that
    // case.
    val course = state.data
    // Saved, so coming back from the chapter does not open it again.
    var folderOpened by rememberSaveable { mutableStateOf(false) }
    // Restarts whenever course or chapterFolder changes, so a refresh that brings the chapter in
    // can still open it. With a null chapterFolder the predicate rejects every chapter and nothing
    // opens.
    LaunchedEffect(course, chapterFolder) {
        val chapter = course?.chapters?.firstOrNull { chapterFolder != null && it.folder == chapterFolder }
        if (!folderOpened && chapter != null) {
            // The flag is set before navigating, so a later restart of this effect, even after
            // coming back, does not navigate a second time.
            folderOpened = true
            onChapterSelected(chapter.number)
        }
    }

    // Until the course loads, the title is empty.
    AppScaffold(title = course?.code ?: "", onBack = onBack) { padding ->
        LoadableContent(state, viewModel::refresh, Modifier.padding(padding)) { detail ->
            val c = detail ?: return@LoadableContent
            LazyColumn {
                // statusHeader adds its own items ahead of the header, using the same state and
                // refresh as LoadableContent.
                statusHeader(state, viewModel::refresh)
                item {
                    // localized picks between the English and Khmer titles for the current
                    // language.
                    Text(localized(c.titleEn, c.titleKm, language), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp))
                    c.credits?.let { Text(stringResource(Res.string.courses_credits, it), Modifier.padding(horizontal = 16.dp)) }
                    // A null English description becomes an empty string. A description that is
                    // blank after localising draws no text at all.
                    localized(c.descriptionEn.orEmpty(), c.descriptionKm, language).takeIf { it.isNotBlank() }?.let {
                        Text(it, Modifier.padding(16.dp))
                    }
                    if (c.outcomes.isNotEmpty()) {
                        Text(stringResource(Res.string.courses_outcomes), style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(horizontal = 16.dp))
                        c.outcomes.forEach { Text("• $it", Modifier.padding(horizontal = 16.dp)) }
                    }
                    c.siteUrl?.let { url -> TextButton(onClick = { openLink(url) }, Modifier.padding(horizontal = 8.dp)) { Text(stringResource(Res.string.courses_site)) } }
                    // Attendance belongs to an offering, so it is offered only when you are enrolled in one.
                    c.myOfferingId?.let { id ->
                        OutlinedButton(onClick = { onAttendance(id) }, Modifier.padding(horizontal = 16.dp)) { Text(stringResource(Res.string.nav_attendance)) }
                    }
                }
                // Section headings are added only for lists that have entries.
                if (c.chapters.isNotEmpty()) section(Res.string.courses_chapters)
                // The "chapter-" and "material-" prefixes keep a chapter number and a material id
                // with the same value from clashing as keys in this one LazyColumn.
                items(c.chapters, key = { "chapter-${it.number}" }) { chapter ->
                    ListItem(
                        modifier = Modifier.clickable { onChapterSelected(chapter.number) },
                        leadingContent = { Text("${chapter.number}") },
                        headlineContent = { Text(chapter.titleEn) },
                    )
                }
                if (c.materials.isNotEmpty()) section(Res.string.courses_materials)
                items(c.materials, key = { "material-${it.id}" }) { material ->
                    val id = DownloadRepository.materialId(material.id)
                    ListItem(
                        modifier = Modifier.clickable {
                            // A PDF is downloaded through the controller, and the callback passes
                            // the resulting id on to onViewMaterial. Any other material opens its
                            // url through the link handler.
                            if (material.isPdf) viewModel.downloads.downloadMaterial(slug, material) { onViewMaterial(it) }
                            else openLink(material.url)
                        },
                        headlineContent = { Text(material.title) },
                        supportingContent = {
                            // A running download shows its bar; a null fraction is an indeterminate one.
                            if (progress.containsKey(id)) {
                                // While the id is in the progress map, the description is replaced
                                // by the bar; it returns once the id is no longer there.
                                val fraction = progress[id]
                                if (fraction == null) LinearProgressIndicator() else LinearProgressIndicator(progress = { fraction })
                            } else {
                                // Descriptions are cut at two lines.
                                material.description?.let { Text(it, maxLines = 2) }
                            }
                        },
                        trailingContent = {
                            Icon(if (material.isPdf) Icons.Filled.PictureAsPdf else Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
                        },
                    )
                }
            }
        }
    }
    // Composed outside the scaffold so the controller's dialogs show above the whole page.
    DownloadDialogs(viewModel.downloads)
}
