/*
 * Shows the session totals from SessionTotalsViewModel through LoadableContent. The list opens
 * with a highlighted card for all offerings together, followed by one plain card per offering. A
 * single SessionRefreshAction, remembered per view model, serves as the retry both for the loading
 * wrapper and for the status header inside the list. CountsCard is also used by the teaching
 * report screens. It turns a SessionCounts into a title, an optional subtitle and one formatted
 * line of counts.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.OfferingSessionTotals
import edu.branevia.gicitc.app.data.api.SessionCounts
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.teacher_counts
import edu.branevia.gicitc.app.resources.teacher_totals_all
import edu.branevia.gicitc.app.resources.teacher_totals_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LoadableContent
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.statusHeader
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** The term's session counts: all offerings together, then each offering. */
@Composable
fun SessionTotalsScreen(onBack: () -> Unit) {
    val vm = koinViewModel<SessionTotalsViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    val language = LocalAppLanguage.current
    // Keyed on vm, so the same action instance stays in use across recompositions and is only
    // rebuilt when the view model changes.
    val onRetry = remember(vm) { SessionRefreshAction(vm) }

    AppScaffold(title = stringResource(Res.string.teacher_totals_title), onBack = onBack) { pad ->
        LoadableContent(state, onRetry, Modifier.padding(pad)) { totals ->
            val offerings = totals.offerings
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Receives the same state and retry as LoadableContent. It runs before the cards,
                // so anything it adds sits above them.
                statusHeader(state, onRetry)
                item {
                    // A null termName falls back to the generic "all" title, and a null asOf
                    // leaves out the subtitle line. total = true gives this card the primary
                    // container colour.
                    CountsCard(
                        primary = totals.termName ?: stringResource(Res.string.teacher_totals_all),
                        secondary = totals.asOf?.let { DateFormats.dateTime(it, language) },
                        counts = totals.total,
                        total = true,
                    )
                }
                // Items are addressed by index. The key lambda casts each item to
                // OfferingSessionTotals and uses its offeringId, so offering ids must be unique
                // within the list.
                items(
                    count = offerings.size,
                    key = SessionItemKey({ (it as OfferingSessionTotals).offeringId }, offerings),
                    contentType = SessionItemContentType(SessionNullItem, offerings),
                ) { index -> OfferingTotalsItemContent(offerings, language)(this, index) }
            }
        }
    }
}

/** A titled card of session counts; the [total] card is drawn in the primary container colour. */
@Composable
internal fun CountsCard(primary: String, secondary: String?, counts: SessionCounts, total: Boolean, modifier: Modifier = Modifier) {
    // Only the overall card gets primaryContainer; every other card keeps the default card
    // colours.
    val colors = if (total) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer) else CardDefaults.cardColors()
    Card(modifier.fillMaxWidth(), colors = colors) {
        Column(Modifier.padding(16.dp)) {
            Text(primary, style = MaterialTheme.typography.titleMedium)
            // A null secondary leaves out the subtitle line entirely.
            secondary?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Seven values go into one format string in a fixed order: held, extra, notHeld,
            // cancelled, missed, upcoming, total. The placeholders in teacher_counts must follow
            // the same order.
            Text(
                stringResource(Res.string.teacher_counts, counts.held, counts.extra, counts.notHeld, counts.cancelled, counts.missed, counts.upcoming, counts.total),
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
