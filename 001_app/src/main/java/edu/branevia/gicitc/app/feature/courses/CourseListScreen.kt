package edu.branevia.gicitc.app.feature.courses

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.localized
import edu.branevia.gicitc.app.data.api.CourseCard
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.courses_catalogue
import edu.branevia.gicitc.app.resources.courses_chapter_count
import edu.branevia.gicitc.app.resources.courses_credits
import edu.branevia.gicitc.app.resources.courses_empty
import edu.branevia.gicitc.app.resources.courses_mine
import edu.branevia.gicitc.app.resources.downloads_title
import edu.branevia.gicitc.app.resources.nav_courses
import edu.branevia.gicitc.app.ui.common.SectionTitle
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.statusHeader
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** The Courses tab: your own courses (signed in), then the whole catalogue, and a way to Downloads. */
@Composable
fun CourseListScreen(onCourseSelected: (String) -> Unit, onDownloads: () -> Unit) {
    val viewModel = koinViewModel<CourseListViewModel>()
    val mine by viewModel.mine.collectAsStateWithLifecycle()
    val catalogue by viewModel.catalogue.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current
    AppScaffold(
        title = stringResource(Res.string.nav_courses),
        actions = {
            IconButton(onClick = onDownloads) {
                Icon(Icons.Filled.DownloadForOffline, contentDescription = stringResource(Res.string.downloads_title))
            }
        },
    ) { padding ->
        LoadableContent(catalogue, viewModel::refresh, Modifier.padding(padding)) { cards ->
            LazyColumn {
                statusHeader(catalogue, viewModel::refresh)
                // Current-term courses come first; the sort is stable, so the server order holds within each part.
                val own = mine.data.orEmpty().takeIf { viewModel.signedIn }.orEmpty().sortedByDescending { it.currentTerm }
                if (own.isNotEmpty()) {
                    section(Res.string.courses_mine)
                    items(own, key = { "mine-${it.offeringId}" }) { mc ->
                        val detail = listOfNotNull(mc.groupName, mc.termName).joinToString(" · ")
                        CourseRow(mc.course, language, detail) { onCourseSelected(mc.course.slug) }
                    }
                }
                section(Res.string.courses_catalogue)
                if (cards.isEmpty()) item { Text(stringResource(Res.string.courses_empty), Modifier.padding(16.dp)) }
                items(cards, key = { "card-${it.id}" }) { card ->
                    CourseRow(card, language, card.tags.joinToString(", ")) { onCourseSelected(card.slug) }
                }
            }
        }
    }
}

internal fun LazyListScope.section(title: StringResource) = item { SectionTitle(stringResource(title)) }

@Composable
private fun CourseRow(card: CourseCard, language: AppLanguage, detail: String, onClick: () -> Unit) {
    val facts = listOfNotNull(
        card.credits?.let { stringResource(Res.string.courses_credits, it) },
        card.chapterCount.takeIf { it > 0 }?.let { stringResource(Res.string.courses_chapter_count, it) },
        detail.ifBlank { null },
    )
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        overlineContent = { Text(card.code) },
        headlineContent = { Text(localized(card.titleEn, card.titleKm, language)) },
        supportingContent = { Text(facts.joinToString(" · ")) },
    )
}
