/*
 * Shows a form for sending a bug report or general feedback, and then a confirmation once it has
 * been sent. The screen gets a FeedbackViewModel from Koin and redraws from its state flow. It
 * sends user actions back through setKind, setMessage and send. The state's sent flag picks one of
 * two layouts inside AppScaffold: the form, or a confirmation whose button leaves through onBack.
 * Fields of the same state (kind, message, error, canSend) drive the chips, the text field, the
 * error line and the send button.
 */
package edu.branevia.gicitc.app.feature.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RateReview
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.FeedbackKind
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.done
import edu.branevia.gicitc.app.resources.feedback_device_note
import edu.branevia.gicitc.app.resources.feedback_hint_bug
import edu.branevia.gicitc.app.resources.feedback_hint_feedback
import edu.branevia.gicitc.app.resources.feedback_kind_bug
import edu.branevia.gicitc.app.resources.feedback_kind_feedback
import edu.branevia.gicitc.app.resources.feedback_send
import edu.branevia.gicitc.app.resources.feedback_sent
import edu.branevia.gicitc.app.resources.feedback_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.actionErrorText
import edu.branevia.gicitc.app.ui.theme.LocalStatusColors
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** Maximum body length shown in the character counter. */
const val MAX_FEEDBACK = 4000

/** Bug report / feedback form. */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    // Koin supplies the ViewModel, so it outlives recompositions of this function and holds the
    // draft while the screen stays on screen.
    val vm = koinViewModel<FeedbackViewModel>()
    // Collection pauses while the lifecycle is below STARTED. Each new state value recomposes the
    // branch below.
    val state by vm.state.collectAsStateWithLifecycle()
    // The current app language is read once here, for the locale-aware numbers in the character
    // counter.
    val lang = LocalAppLanguage.current

    // Both branches apply the scaffold's inner padding pad first, so their content starts below
    // the top bar.
    AppScaffold(title = stringResource(Res.string.feedback_title), onBack = onBack) { pad ->
        if (state.sent) {
            // Sent confirmation replaces the form.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .verticalScroll(rememberScrollState())
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is decorative (contentDescription null) because the text below states
                // the outcome. It reuses the status colour for "present" as its success tint.
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = LocalStatusColors.current.present,
                )
                Text(
                    stringResource(Res.string.feedback_sent),
                    modifier = Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                // Done calls the same onBack as the top bar, so leaving after a send does the same
                // as pressing back. A 48dp minimum height keeps it a comfortable touch target.
                Button(
                    onClick = onBack,
                    modifier = Modifier
                        .padding(top = 24.dp)
                        .heightIn(min = 48.dp),
                ) { Text(stringResource(Res.string.done)) }
            }
        } else {
            // imePadding comes before verticalScroll, so an open keyboard shrinks the scrollable
            // area and the field and send button can still be scrolled into view. Without it, the
            // keyboard would cover the lower part of the form.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                // The two chips act as a single choice: each compares state.kind with its own
                // kind, and clicking one passes that kind to setKind.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    FilterChip(
                        selected = state.kind == FeedbackKind.BUG,
                        onClick = { vm.setKind(FeedbackKind.BUG) },
                        label = { Text(stringResource(Res.string.feedback_kind_bug)) },
                        leadingIcon =
                            { androidx.compose.material3.Icon(Icons.Filled.BugReport, null) },
                    )
                    FilterChip(
                        selected = state.kind == FeedbackKind.FEEDBACK,
                        onClick = { vm.setKind(FeedbackKind.FEEDBACK) },
                        label = { Text(stringResource(Res.string.feedback_kind_feedback)) },
                        leadingIcon =
                            { androidx.compose.material3.Icon(Icons.Filled.RateReview, null) },
                    )
                }
                // Every keystroke goes through setMessage, and the field shows whatever message
                // the state holds. The placeholder follows the selected kind. The counter shows
                // String.length, which counts UTF-16 units, against MAX_FEEDBACK. For example, 125
                // typed characters show as 125 / 4000 in the language's number format. The field
                // itself sets no cap on length.
                OutlinedTextField(
                    value = state.message,
                    onValueChange = vm::setMessage,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    placeholder = {
                        Text(
                            stringResource(
                                if (state.kind == FeedbackKind.BUG) {
                                    Res.string.feedback_hint_bug
                                } else {
                                    Res.string.feedback_hint_feedback
                                },
                            ),
                        )
                    },
                    supportingText = {
                        Text("${DateFormats.number(state.message.length, lang)} / ${DateFormats.number(MAX_FEEDBACK, lang)}")
                    },
                    minLines = 6,
                    maxLines = 14,
                )
                // The device note is always shown under the field, whichever kind is selected.
                Text(
                    stringResource(Res.string.feedback_device_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // An error line appears only while state.error is non-null. actionErrorText turns
                // the error into display text.
                state.error?.let { error ->
                    Text(
                        actionErrorText(error),
                        modifier = Modifier.padding(top = 12.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Whether the button is enabled comes only from state.canSend. After send, the
                // form is replaced by the confirmation once state.sent becomes true.
                Button(
                    onClick = vm::send,
                    enabled = state.canSend,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .heightIn(min = 48.dp),
                ) { Text(stringResource(Res.string.feedback_send)) }
            }
        }
    }
}
