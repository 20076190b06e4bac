/*
 * Shows one chapter's PDF, slides, lab and quiz entries from a ChapterViewModel built for the
 * given slug and number. Each download row is keyed by a DownloadRepository id and reads two
 * things from the shared DownloadController: whether that id is already on the device, and the
 * progress of any running download. A tap opens the local copy when there is one. Otherwise it
 * asks the controller to download, passing along the callback that opens the result.
 * DownloadDialogs is composed after the scaffold for the same controller.
 */
package edu.branevia.gicitc.app.feature.courses

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.data.repo.ChapterPage
import edu.branevia.gicitc.app.data.repo.DownloadRepository
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.course_chapter_lab
import edu.branevia.gicitc.app.resources.course_chapter_pdf
import edu.branevia.gicitc.app.resources.course_chapter_quiz
import edu.branevia.gicitc.app.resources.course_chapter_slides
import edu.branevia.gicitc.app.resources.course_downloaded
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadingPage
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * One chapter: its PDF (downloaded, then opened), its slides and lab (saved for offline reading,
 * then opened) and its quiz. Something already on the device opens without downloading again.
 */
@Composable
fun ChapterScreen(
    slug: String,
    number: Int,
    onBack: () -> Unit,
    onQuiz: () -> Unit,
    onPdf: (String) -> Unit,
    onOfflinePage: (String) -> Unit,
) {
    // Koin hands slug and number to the view model as creation parameters.
    val viewModel = koinViewModel<ChapterViewModel> { parametersOf(slug, number) }
    val chapter by viewModel.chapter.collectAsStateWithLifecycle()
    val downloads = viewModel.downloads
    // The title stays empty until the chapter is available.
    AppScaffold(title = chapter?.titleEn ?: "", onBack = onBack) { padding ->
        // The chapter comes from the cached course, which the course page has filled.
        val c = chapter ?: return@AppScaffold LoadingPage(Modifier.padding(padding))
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            Text(c.titleEn, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp))
            if (c.pdfUrl != null) {
                // The PDF is keyed by chapterId, while slides and lab use pageId with their
                // ChapterPage. Each resource therefore keeps its own download state and progress
                // entry.
                DownloadRow(Icons.Filled.PictureAsPdf, stringResource(Res.string.course_chapter_pdf), DownloadRepository.chapterId(slug, number), downloads) { done ->
                    if (done) onPdf(DownloadRepository.chapterId(slug, number)) else downloads.downloadChapter(slug, c, onPdf)
                }
            }
            if (c.slidesUrl != null) {
                // The same id is used to check the download state and to open the offline page, so
                // the two must stay in step.
                val id = DownloadRepository.pageId(slug, number, ChapterPage.SLIDES)
                DownloadRow(Icons.AutoMirrored.Filled.Article, stringResource(Res.string.course_chapter_slides), id, downloads) { done ->
                    if (done) onOfflinePage(id) else downloads.downloadPage(slug, c, ChapterPage.SLIDES, onOfflinePage)
                }
            }
            if (c.labUrl != null) {
                val id = DownloadRepository.pageId(slug, number, ChapterPage.LAB)
                DownloadRow(Icons.Filled.Science, stringResource(Res.string.course_chapter_lab), id, downloads) { done ->
                    if (done) onOfflinePage(id) else downloads.downloadPage(slug, c, ChapterPage.LAB, onOfflinePage)
                }
            }
            // The quiz entry appears only when the chapter has at least one question.
            if (c.quizQuestionCount > 0) {
                ListItem(
                    modifier = Modifier.clickable(onClick = onQuiz),
                    leadingContent = { Icon(Icons.Filled.Quiz, contentDescription = null) },
                    headlineContent = { Text(stringResource(Res.string.course_chapter_quiz)) },
                )
            }
        }
    }
    // Placed outside the scaffold so the controller's dialogs can appear over any state of the
    // page, including loading.
    DownloadDialogs(downloads)
}

/** A row that reports whether [id] is on the device, and its progress while it downloads. */
@Composable
private fun DownloadRow(icon: ImageVector, label: String, id: String, downloads: DownloadController, onClick: (downloaded: Boolean) -> Unit) {
    // remember(id) keeps one flow per id, so collection is not restarted at every recomposition.
    // The value starts as false until the flow emits.
    val downloaded by remember(id) { downloads.isDownloaded(id) }.collectAsStateWithLifecycle(false)
    // Every row collects the same progress map and reads only its own id from it.
    val progress by downloads.progress.collectAsStateWithLifecycle()
    ListItem(
        modifier = Modifier.clickable { onClick(downloaded) },
        leadingContent = { Icon(icon, contentDescription = null) },
        headlineContent = { Text(label) },
        supportingContent = when {
            // A running download wins over the downloaded label. A null fraction draws an
            // indeterminate bar, and 0.4 fills the bar to 40 %.
            progress.containsKey(id) -> {
                { progress[id]?.let { LinearProgressIndicator(progress = { it }) } ?: LinearProgressIndicator() }
            }
            downloaded -> { { Text(stringResource(Res.string.course_downloaded)) } }
            else -> null
        },
        trailingContent = if (downloaded) { { Icon(Icons.Filled.DownloadDone, contentDescription = null) } } else null,
    )
}
