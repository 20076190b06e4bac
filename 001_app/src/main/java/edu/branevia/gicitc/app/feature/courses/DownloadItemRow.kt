/*
 * Renders one downloaded course item as a Material 3 list row, choosing its overline label and
 * leading icon from the item's kind and building the supporting line from its size and download
 * date. The caller supplies the language for the date and two callbacks: onOpen receives the
 * item's id, while onDelete takes nothing, so the caller must bind which item it removes.
 */
package edu.branevia.gicitc.app.feature.courses

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Science
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import edu.branevia.gicitc.app.core.AppLanguage
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.repo.DownloadItem
import edu.branevia.gicitc.app.data.repo.DownloadKind
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_delete
import edu.branevia.gicitc.app.resources.course_chapter_lab
import edu.branevia.gicitc.app.resources.course_chapter_slides
import org.jetbrains.compose.resources.stringResource

/** One row of the downloads list: tap opens the item, the trailing button asks to delete it. */
@Composable
internal fun DownloadItemRow(
    item: DownloadItem,
    onOpen: (String) -> Unit,
    language: AppLanguage,
    onDelete: () -> Unit,
) {
    // The clickable modifier lets a tap anywhere on the row open the item; the delete button
    // handles its own clicks, so tapping it runs onDelete, not onOpen.
    ListItem(
        headlineContent = { Text(item.title) },
        modifier = Modifier.clickable(
            enabled = true,
            role = null,
            onClick = { onOpen(item.id) }
        ),
        overlineContent = when (item.kind) {
            // A PDF gets no overline; saved pages say which page of the chapter they are.
            DownloadKind.SLIDES -> { { Text(stringResource(Res.string.course_chapter_slides)) } }
            // Each branch yields a composable lambda, hence the double braces; with no else
            // branch, any new DownloadKind value must be handled here and in the icon when below.
            DownloadKind.LAB -> { { Text(stringResource(Res.string.course_chapter_lab)) } }
            DownloadKind.PDF -> null
        },
        supportingContent = { Text("${formatSize(item.sizeBytes)} · ${DateFormats.shortDate(item.downloadedAt, language)}") },
        leadingContent = {
            Icon(
                when (item.kind) {
                    // The kind icon is decorative: its contentDescription is null, so screen
                    // readers skip it.
                    DownloadKind.PDF -> Icons.Filled.PictureAsPdf
                    DownloadKind.SLIDES -> Icons.AutoMirrored.Filled.Article
                    DownloadKind.LAB -> Icons.Filled.Science
                },
                contentDescription = null,
            )
        },
        trailingContent = {
            IconButton(onClick = onDelete) {
                // This icon is the button's only content, so its localized description is what
                // labels the button for accessibility.
                Icon(Icons.Filled.Delete, contentDescription = stringResource(Res.string.action_delete))
            }
        },
    )
}
