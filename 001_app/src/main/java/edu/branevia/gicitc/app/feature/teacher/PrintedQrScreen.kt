/*
 * Renders a teacher page for one offering's printed attendance QR, driven by the state flow of a
 * view model created for that offering id. The screen chooses an error, loading or content page
 * from the state's info and loadError, then turns button taps into calls to vm.regenerate or
 * vm.setEnabled. Regenerating and turning off take two steps: the tap only stores a marker string
 * in local pending state, and the dialog at the end of the composable calls the view model once
 * the teacher confirms. Printing leaves the app by opening an absolute web URL through
 * ExternalActions.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import edu.branevia.gicitc.app.core.AppEnvironment
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.core.qr.QrCode
import edu.branevia.gicitc.app.platform.ExternalActions
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.printed_qr_print
import edu.branevia.gicitc.app.resources.printed_qr_title
import edu.branevia.gicitc.app.resources.printed_qr_create
import edu.branevia.gicitc.app.resources.printed_qr_on
import edu.branevia.gicitc.app.resources.printed_qr_off
import edu.branevia.gicitc.app.resources.printed_qr_off_note
import edu.branevia.gicitc.app.resources.printed_qr_off_confirm
import edu.branevia.gicitc.app.resources.printed_qr_regenerate
import edu.branevia.gicitc.app.resources.printed_qr_regenerate_confirm
import edu.branevia.gicitc.app.resources.printed_qr_explain
import edu.branevia.gicitc.app.resources.printed_qr_risk
import edu.branevia.gicitc.app.resources.printed_qr_version
import edu.branevia.gicitc.app.resources.teacher_qr_description
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.LoadingPage
import edu.branevia.gicitc.app.ui.common.MessagePage
import edu.branevia.gicitc.app.ui.common.QrCodeImage
import edu.branevia.gicitc.app.ui.common.actionErrorText
import edu.branevia.gicitc.app.ui.common.errorText

/**
 * Marker for the regenerate confirmation; pending is only ever null, REGEN or OFF, and the dialog
 * compares only against REGEN.
 */
private const val REGEN = "regenerate"

/**
 * Marker for the turn-off confirmation; it is never compared directly, because any pending value
 * other than REGEN ends in setEnabled(false).
 */
private const val OFF = "off"

/**
 * The teacher's printed-classroom QR page: shows the QR while it is enabled, opens the print page,
 * and lets the teacher regenerate the QR or turn it off and on again.
 *
 * The QR is drawn only while `enabled && qrPayload != null`. When it exists but is off, a note is shown instead.
 */
@Composable
fun PrintedQrScreen(
    offeringId: Long,
    /** Optional session id, appended as `?session=` to the print URL. */
    sessionId: Long?,
    onBack: () -> Unit,
) {
    // The offering id is handed to the view model's Koin definition as a parameter; this screen
    // does no loading of its own.
    val vm = koinViewModel<PrintedQrViewModel> { parametersOf(offeringId) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // emitted state recomposes the page.
    val state by vm.state.collectAsStateWithLifecycle()
    val env = koinInject<AppEnvironment>()
    val actions = koinInject<ExternalActions>()
    // The language is used only to format the version number and the update time through
    // DateFormats.
    val language = LocalAppLanguage.current

    // The action waiting for confirmation in the dialog, or null when none is pending.
    var pending by remember { mutableStateOf<String?>(null) }

    AppScaffold(title = stringResource(Res.string.printed_qr_title), onBack = onBack) { inner ->
        val info = state.info
        // The order of the branches matters: a load error is shown only while no info has arrived.
        // Once info exists, a later loadError is ignored and the content stays. For example, info
        // null with loadError set gives MessagePage, and info null with loadError null gives
        // LoadingPage.
        when {
            info == null && state.loadError != null ->
                MessagePage(message = errorText(state.loadError!!), modifier = Modifier.padding(inner))

            info == null ->
                LoadingPage(modifier = Modifier.padding(inner))

            else -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(inner)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header: course code + title, and group name when known.
                Text(
                    text = "${info.courseCode} · ${info.courseTitle}",
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                // When the group name is null, no line is drawn for it at all.
                info.groupName?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // The local copy lets payload smart-cast to non-null in the check below. The
                // else-if branch also catches an enabled QR with a null payload: with version
                // above 0 it shows the off note, and with version 0 nothing appears in place of
                // the QR.
                val payload = info.qrPayload
                if (info.enabled && payload != null) {
                    // Draw the QR on a white panel, quartile ECC.
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp)
                            .background(Color.White)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The QR fills the available width, capped at 420dp.
                        QrCodeImage(
                            payload,
                            stringResource(Res.string.teacher_qr_description),
                            Modifier.size(minOf(maxWidth, 420.dp)),
                            QrCode.Ecc.QUARTILE,
                        )
                    }
                    // The suffix is added only when updatedAt is present. For example, version 3
                    // with an update time gives the version text, then " · ", then the formatted
                    // date-time; with updatedAt null only the version text is shown.
                    Text(
                        text = stringResource(
                            Res.string.printed_qr_version,
                            DateFormats.number(info.version, language),
                        ) + (info.updatedAt?.let { " · ${DateFormats.dateTime(it, language)}" } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (info.version > 0) {
                    // QR exists but is switched off — explain why nothing is drawn.
                    Text(
                        text = stringResource(Res.string.printed_qr_off_note),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(vertical = 12.dp),
                    )
                }

                // The explanation and the risk texts appear in every content state, whether the QR
                // is on, off or never created.
                Text(
                    text = stringResource(Res.string.printed_qr_explain),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(top = 12.dp),
                )
                // The risk/consequence of cancelling the current printed QR.
                Text(
                    text = stringResource(Res.string.printed_qr_risk),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // The error from the last action is shown above the buttons; this screen never
                // clears it, so it stays until the view model replaces the state.
                state.actionError?.let {
                    Text(
                        text = actionErrorText(it),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }

                // The enabled flag picks the button set: print, regenerate and turn off while on,
                // or a single enable button while off.
                if (info.enabled) {
                    // Print/save opens the web print page externally. When a session is given (?session=),
                    // it is forwarded to the print page.
                    val openPrint = remember(info, sessionId, actions, env) {
                        {
                            // For example, offeringId 12 with sessionId 5 gives
                            // "/teach/attendance/offerings/12/printed-qr?session=5", which
                            // env.absoluteUrl then turns into a full URL. The lambda is remembered
                            // with these four keys, so the Button gets the same instance until one
                            // of them changes.
                            actions.openExternal(
                                env.absoluteUrl(
                                    "/teach/attendance/offerings/${info.offeringId}/printed-qr" +
                                        (sessionId?.let { "?session=$it" } ?: ""),
                                ),
                            )
                        }
                    }
                    // Unlike the other buttons, Print is not disabled while busy, because it only
                    // opens the external page and sends no request through the view model.
                    Button(
                        onClick = openPrint,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .heightIn(min = 48.dp),
                    ) { Text(stringResource(Res.string.printed_qr_print)) }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tapping only arms the confirmation dialog. Disabling the button while
                        // busy keeps a second request from starting before the first one finishes.
                        OutlinedButton(
                            onClick = { pending = REGEN },
                            enabled = !state.busy,
                            modifier = Modifier.weight(1f),
                        ) {
                            // The label is centred and may wrap to three lines, so long
                            // translations still fit in a half-width button before being cut off
                            // with an ellipsis.
                            Text(
                                stringResource(Res.string.printed_qr_regenerate),
                                textAlign = TextAlign.Center,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Turning off goes through the same confirmation as regenerating; the
                        // dialog text and label are chosen from the OFF marker.
                        OutlinedButton(
                            onClick = { pending = OFF },
                            enabled = !state.busy,
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(
                                stringResource(Res.string.printed_qr_off),
                                textAlign = TextAlign.Center,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                } else {
                    // Turning the QR on, or creating it, needs no confirmation and calls the view
                    // model directly; the button is blocked while busy.
                    Button(
                        onClick = { vm.setEnabled(true) },
                        enabled = !state.busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .heightIn(min = 48.dp),
                    ) {
                        // A version of 0 means no QR has been made yet, so the create label is
                        // shown; any higher version shows the turn-on label.
                        Text(
                            stringResource(
                                if (info.version == 0) Res.string.printed_qr_create else Res.string.printed_qr_on,
                            ),
                        )
                    }
                }
            }
        }
    }

    // The dialog sits outside AppScaffold, so it is drawn over any page state while pending is
    // set. Confirming clears pending before calling the view model, so the dialog closes at once.
    // Dismissing the dialog or tapping cancel clears pending and calls nothing.
    pending?.let { what ->
        AlertDialog(
            onDismissRequest = { pending = null },
            text = {
                Text(
                    stringResource(
                        if (what == REGEN) Res.string.printed_qr_regenerate_confirm else Res.string.printed_qr_off_confirm,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        pending = null
                        if (what == REGEN) vm.regenerate() else vm.setEnabled(false)
                    },
                ) {
                    // The confirm button reuses the label of the action it confirms, so the
                    // teacher sees the same word as on the button that opened the dialog.
                    Text(
                        stringResource(
                            if (what == REGEN) Res.string.printed_qr_regenerate else Res.string.printed_qr_off,
                        ),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text(stringResource(Res.string.action_cancel)) }
            },
        )
    }
}
