package edu.branevia.gicitc.app.feature.attendance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.core.DateFormats
import edu.branevia.gicitc.app.data.api.CheckInReason
import edu.branevia.gicitc.app.data.api.CheckInResult
import edu.branevia.gicitc.app.data.api.CheckInStatus
import edu.branevia.gicitc.app.platform.AppPermission
import edu.branevia.gicitc.app.platform.rememberPermissionRequester
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_done
import edu.branevia.gicitc.app.resources.action_retry
import edu.branevia.gicitc.app.resources.checkin_accepted_late
import edu.branevia.gicitc.app.resources.checkin_accepted_present
import edu.branevia.gicitc.app.resources.checkin_location_allow
import edu.branevia.gicitc.app.resources.checkin_location_explain
import edu.branevia.gicitc.app.resources.checkin_location_retry
import edu.branevia.gicitc.app.resources.checkin_location_unavailable
import edu.branevia.gicitc.app.resources.checkin_locating
import edu.branevia.gicitc.app.resources.checkin_network_failed
import edu.branevia.gicitc.app.resources.checkin_open_device
import edu.branevia.gicitc.app.resources.checkin_reason_already
import edu.branevia.gicitc.app.resources.checkin_reason_closed
import edu.branevia.gicitc.app.resources.checkin_reason_expired
import edu.branevia.gicitc.app.resources.checkin_reason_invalid
import edu.branevia.gicitc.app.resources.checkin_reason_location
import edu.branevia.gicitc.app.resources.checkin_reason_no_device
import edu.branevia.gicitc.app.resources.checkin_reason_not_enrolled
import edu.branevia.gicitc.app.resources.checkin_reason_outside
import edu.branevia.gicitc.app.resources.checkin_reason_wrong_device
import edu.branevia.gicitc.app.resources.checkin_scan_again
import edu.branevia.gicitc.app.resources.checkin_sending
import edu.branevia.gicitc.app.resources.checkin_this_device
import edu.branevia.gicitc.app.resources.checkin_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.LocalAppLanguage
import edu.branevia.gicitc.app.ui.common.errorText
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/**
 * Sends one check-in (by [token] or [code]) and shows the verdict. [onManualEntry] opens the
 * device screen, the way out when another device is registered.
 */
@Composable
fun CheckInScreen(
    token: String?,
    code: String?,
    onBack: () -> Unit,
    onScanQr: () -> Unit,
    onManualEntry: () -> Unit,
) {
    val vm = koinViewModel<CheckInViewModel> { parametersOf(CheckInArgs(token, code)) }
    val state by vm.state.collectAsStateWithLifecycle()
    val location = rememberPermissionRequester(AppPermission.LOCATION) { vm.onLocationPermission(it) }

    AppScaffold(title = stringResource(Res.string.checkin_title), onBack = onBack) { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            when (val s = state) {
                is CheckInUiState.Sending -> {
                    CircularProgressIndicator()
                    Text(stringResource(Res.string.checkin_sending, s.attempt))
                }
                CheckInUiState.Locating -> {
                    CircularProgressIndicator()
                    Text(stringResource(Res.string.checkin_locating))
                }
                CheckInUiState.LocationExplanation -> {
                    Message(stringResource(Res.string.checkin_location_explain))
                    Button(onClick = { location.request() }) { Text(stringResource(Res.string.checkin_location_allow)) }
                }
                // Desktop never grants location, so this is where a location-bound session ends.
                CheckInUiState.LocationUnavailable -> Message(stringResource(Res.string.checkin_location_unavailable))
                is CheckInUiState.Result -> ResultBody(s.result, vm, onManualEntry)
                CheckInUiState.NetworkFailed -> {
                    Message(stringResource(Res.string.checkin_network_failed))
                    Button(onClick = vm::submit) { Text(stringResource(Res.string.action_retry)) }
                }
                is CheckInUiState.Failed -> {
                    Message(errorText(s.error))
                    Button(onClick = vm::submit) { Text(stringResource(Res.string.action_retry)) }
                }
            }
            OutlinedButton(onClick = onScanQr, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(Res.string.checkin_scan_again))
            }
            TextButton(onClick = onBack) { Text(stringResource(Res.string.action_done)) }
        }
    }
}

@Composable
private fun ResultBody(result: CheckInResult, vm: CheckInViewModel, onOpenDevice: () -> Unit) {
    val language = LocalAppLanguage.current
    if (result.accepted) {
        Text(
            stringResource(
                if (result.status == CheckInStatus.LATE) Res.string.checkin_accepted_late else Res.string.checkin_accepted_present,
            ),
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        // Course and time come from the server's answer; either may be missing.
        listOfNotNull(result.courseTitle, result.checkedInAt?.let { DateFormats.time(it, language) })
            .takeIf { it.isNotEmpty() }
            ?.let { Text(it.joinToString(" · ")) }
        return
    }
    Message(stringResource(reasonText(result.reason)))
    when (result.reason) {
        CheckInReason.NO_DEVICE ->
            Button(onClick = { vm.registerDevice(onOpenDevice) }) { Text(stringResource(Res.string.checkin_this_device)) }
        CheckInReason.WRONG_DEVICE ->
            Button(onClick = onOpenDevice) { Text(stringResource(Res.string.checkin_open_device)) }
        // LOCATION_REQUIRED reaches here only when a location was already sent.
        CheckInReason.OUTSIDE_AREA, CheckInReason.LOCATION_REQUIRED ->
            Button(onClick = vm::retryWithNewLocation) { Text(stringResource(Res.string.checkin_location_retry)) }
        else -> {}
    }
}

@Composable
private fun Message(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
}

/** A null reason on a rejection is treated as an invalid code. */
private fun reasonText(reason: CheckInReason?): StringResource = when (reason) {
    CheckInReason.CODE_EXPIRED -> Res.string.checkin_reason_expired
    CheckInReason.SESSION_CLOSED -> Res.string.checkin_reason_closed
    CheckInReason.NOT_ENROLLED -> Res.string.checkin_reason_not_enrolled
    CheckInReason.NO_DEVICE -> Res.string.checkin_reason_no_device
    CheckInReason.WRONG_DEVICE -> Res.string.checkin_reason_wrong_device
    CheckInReason.LOCATION_REQUIRED -> Res.string.checkin_reason_location
    CheckInReason.OUTSIDE_AREA -> Res.string.checkin_reason_outside
    CheckInReason.ALREADY_CHECKED_IN -> Res.string.checkin_reason_already
    CheckInReason.INVALID_CODE, null -> Res.string.checkin_reason_invalid
}
