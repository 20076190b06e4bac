/*
 * Shows an open session's QR and optional typed code using two view model flows. `state` carries
 * the session, counts, busy, error and closed flags. `token` carries the current payload, code and
 * closing time. A `produceState` clock updates `now` every second so the countdown redraws. Ending
 * asks for confirmation before calling `vm.close`. Navigation away happens only when
 * `state.closed` turns true, so it follows the view model rather than the button.
 */
package edu.branevia.gicitc.app.feature.teacher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.platform.KeepScreenBright
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.printed_qr_title
import edu.branevia.gicitc.app.resources.teacher_closes_in
import edu.branevia.gicitc.app.resources.teacher_code
import edu.branevia.gicitc.app.resources.teacher_end_confirm
import edu.branevia.gicitc.app.resources.teacher_end_session
import edu.branevia.gicitc.app.resources.teacher_extend
import edu.branevia.gicitc.app.resources.teacher_present_of
import edu.branevia.gicitc.app.resources.teacher_qr_description
import edu.branevia.gicitc.app.resources.teacher_show_live
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.QrCodeImage
import kotlin.time.Clock
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** The rotating QR and code of an open session, its countdown and live counts, extend and end. */
@Composable
fun QrDisplayScreen(
    sessionId: Long,
    onBack: () -> Unit,
    onOpenLiveList: () -> Unit,
    onEndSession: () -> Unit,
    onOpenPrintedQr: (offeringId: Long) -> Unit,
) {
    val vm = koinViewModel<QrDisplayViewModel> { parametersOf(sessionId) }
    val state by vm.state.collectAsStateWithLifecycle()
    // `token` is null until the first one arrives, and the QR and code stay hidden until then.
    val token by vm.token.collectAsStateWithLifecycle()
    var confirmEnd by remember { mutableStateOf(false) }
    // Ticks once a second for the countdown.
    val now by produceState(Clock.System.now()) {
        // The loop ends only when `produceState`'s coroutine is cancelled as the screen leaves
        // composition.
        while (true) {
            delay(1_000)
            value = Clock.System.now()
        }
    }
    // Keyed on `closed`, this runs on entry and on each change but acts only when the value is
    // true. A session that is already closed on first load navigates away at once.
    LaunchedEffect(state.closed) { if (state.closed) onEndSession() }
    KeepScreenBright()

    val session = state.live?.session
    // The title stays empty until the session loads.
    AppScaffold(title = session?.let { "${it.courseCode} · ${it.courseTitle}" } ?: "", onBack = onBack) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            state.error?.let { ErrorBanner(it, vm::refreshNow) }
            token?.let { t ->
                BoxWithConstraints(Modifier.fillMaxWidth().background(Color.White).padding(12.dp), contentAlignment = Alignment.Center) {
                    // The QR is square, as wide as the box allows but no more than 420 dp, on a
                    // white padded background.
                    QrCodeImage(t.qrPayload, stringResource(Res.string.teacher_qr_description), Modifier.size(minOf(maxWidth, 420.dp)))
                }
                // The code shows only when the session enables codes and the token carries one. An
                // unloaded session hides it.
                if (session?.codeEnabled == true && t.code != null) {
                    Text(stringResource(Res.string.teacher_code, t.code), style = MaterialTheme.typography.headlineMedium)
                }
            }
            (token?.closesAt ?: session?.closesAt)?.let { closes ->
                val left = (closes - now).inWholeSeconds.coerceAtLeast(0)
                // The token's closing time is preferred over the session's. Seconds left are shown
                // as minutes and seconds. For example, 125 gives "2:05", and a past time is
                // clamped to 0 and gives "0:00".
                Text(stringResource(Res.string.teacher_closes_in, "%d:%02d".format(left / 60, left % 60)))
            }
            // Present and late are summed, as on the live list.
            session?.let { Text(stringResource(Res.string.teacher_present_of, it.presentCount + it.lateCount, it.studentCount)) }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onOpenLiveList) { Text(stringResource(Res.string.teacher_show_live)) }
                // Each of these two buttons passes the same number to `vm.extend` and to its
                // label.
                OutlinedButton(onClick = { vm.extend(5) }, enabled = !state.busy) { Text(stringResource(Res.string.teacher_extend, 5)) }
                OutlinedButton(onClick = { vm.extend(10) }, enabled = !state.busy) { Text(stringResource(Res.string.teacher_extend, 10)) }
                // This button only opens the confirmation below, and the view model is not touched
                // until it is confirmed.
                OutlinedButton(onClick = { confirmEnd = true }, enabled = !state.busy) { Text(stringResource(Res.string.teacher_end_session)) }
                // The printed-QR button appears only once the session is known, because it needs
                // the offering id.
                session?.let { s ->
                    TextButton(onClick = { onOpenPrintedQr(s.offeringId) }) { Text(stringResource(Res.string.printed_qr_title)) }
                }
            }
        }
    }

    // Confirming closes the dialog before calling `vm.close`. Leaving the screen still waits for
    // `state.closed`, so a failed close keeps the user here with the error banner.
    if (confirmEnd) {
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            text = { Text(stringResource(Res.string.teacher_end_confirm)) },
            confirmButton = {
                TextButton(onClick = { confirmEnd = false; vm.close() }) { Text(stringResource(Res.string.teacher_end_session)) }
            },
            dismissButton = { TextButton(onClick = { confirmEnd = false }) { Text(stringResource(Res.string.action_cancel)) } },
        )
    }
}
