package edu.branevia.gicitc.app.feature.attendance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.absence_status_approved
import edu.branevia.gicitc.app.resources.absence_status_cancelled
import edu.branevia.gicitc.app.resources.absence_status_pending
import edu.branevia.gicitc.app.resources.absence_status_rejected
import edu.branevia.gicitc.app.resources.device_change_reason
import edu.branevia.gicitc.app.resources.device_change_send
import edu.branevia.gicitc.app.resources.device_change_sent
import edu.branevia.gicitc.app.resources.device_change_status
import edu.branevia.gicitc.app.resources.device_not_registered
import edu.branevia.gicitc.app.resources.device_other_registered
import edu.branevia.gicitc.app.resources.device_register
import edu.branevia.gicitc.app.resources.device_this_registered
import edu.branevia.gicitc.app.resources.device_title
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LoadingPage
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** The check-in device: register this one, or ask to change when another one is registered. */
@Composable
fun DeviceScreen(onBack: () -> Unit) {
    val vm = koinViewModel<DeviceViewModel>()
    val state by vm.state.collectAsStateWithLifecycle()
    var reason by rememberSaveable { mutableStateOf("") }

    AppScaffold(title = stringResource(Res.string.device_title), onBack = onBack) { pad ->
        val status = state.status
        if (status == null && state.loading) {
            LoadingPage(Modifier.padding(pad))
            return@AppScaffold
        }
        Column(
            modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            state.error?.let { ErrorBanner(it, vm::load) }
            when {
                status == null -> {}
                !status.registered -> {
                    Text(stringResource(Res.string.device_not_registered))
                    Button(onClick = vm::register, enabled = !state.loading) { Text(stringResource(Res.string.device_register)) }
                }
                status.deviceId == state.thisDeviceId -> Text(stringResource(Res.string.device_this_registered))
                else -> {
                    Text(
                        stringResource(Res.string.device_other_registered, listOf(status.model, status.platform).filter { it.isNotBlank() }.joinToString(" · ")),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (status.changeRequestStatus.isNotBlank()) {
                        Text(stringResource(Res.string.device_change_status, changeStatusText(status.changeRequestStatus)))
                    }
                    if (state.sent) {
                        Text(stringResource(Res.string.device_change_sent), color = MaterialTheme.colorScheme.primary)
                    } else {
                        OutlinedTextField(
                            value = reason,
                            onValueChange = { reason = it.take(500) },
                            label = { Text(stringResource(Res.string.device_change_reason)) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Button(
                            onClick = { vm.requestChange(reason) },
                            enabled = reason.isNotBlank() && !state.sending,
                        ) { Text(stringResource(Res.string.device_change_send)) }
                    }
                }
            }
        }
    }
}

/** The name of a change request's status; the portal sends it as a word such as PENDING. */
@Composable
private fun changeStatusText(status: String): String = when (status) {
    "PENDING" -> stringResource(Res.string.absence_status_pending)
    "APPROVED" -> stringResource(Res.string.absence_status_approved)
    "REJECTED" -> stringResource(Res.string.absence_status_rejected)
    "CANCELLED" -> stringResource(Res.string.absence_status_cancelled)
    // A status the app does not know yet still shows, as sent.
    else -> status
}
