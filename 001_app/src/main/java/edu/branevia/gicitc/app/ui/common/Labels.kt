/*
 * Shared small labels: an error banner, a pill-shaped chip, a section title, a one-line button
 * label, and a last-updated line that keeps itself current. The banner's text comes from
 * errorText. LastUpdated runs its own one-minute clock in composition state.
 */
package edu.branevia.gicitc.app.ui.common

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_retry
import edu.branevia.gicitc.app.resources.last_updated
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Clock
import kotlin.time.Instant

/** An error above content that still shows (stale data, a form); Retry only when [onRetry] is set. */
@Composable
fun ErrorBanner(error: UiError, onRetry: (() -> Unit)?, modifier: Modifier = Modifier) {
    Surface(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the message text beside it already says
            // what went wrong.
            Icon(Icons.Filled.ErrorOutline, null)
            // weight(1f) lets the message take the remaining width and pushes the Retry button to
            // the end of the row.
            Text(errorText(error), Modifier.weight(1f).padding(horizontal = 12.dp), style = MaterialTheme.typography.bodyMedium)
            onRetry?.let { TextButton(onClick = it) { Text(stringResource(Res.string.action_retry)) } }
        }
    }
}

/** A small rounded label, e.g. a member's status; the caller picks the colours. */
@Composable
fun StatusChip(text: String, containerColor: Color, contentColor: Color, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) is a percentage, so both ends are fully rounded whatever the chip's
    // height.
    Surface(modifier, shape = RoundedCornerShape(50), color = containerColor, contentColor = contentColor) {
        Text(text, Modifier.padding(horizontal = 8.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** A heading over a group of rows. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(16.dp), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
}

/** A button's one-line label. */
@Composable
fun SmallLabel(text: String) {
    Text(text, maxLines = 1)
}

/** "Updated 5 min ago"; nothing before the first load. Re-read each minute while shown. */
@Composable
fun LastUpdated(updatedAt: Instant?, modifier: Modifier = Modifier) {
    if (updatedAt == null) return
    // The early return above means no timer starts before the first load. produceState begins with
    // the current time and updates it every 60 seconds. The loop is cancelled when the label
    // leaves the composition.
    val now by produceState(Clock.System.now()) {
        while (true) {
            delay(60_000)
            value = Clock.System.now()
        }
    }
    // For example, updatedAt at 10:00 and a tick at 10:05 gives DateFormats the two instants to
    // phrase as five minutes ago in the current language.
    val ago = DateFormats.updatedAgo(updatedAt, now, LocalAppLanguage.current)
    Text(stringResource(Res.string.last_updated, ago), modifier, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
