/*
 * Shows DepartmentDeviceViewModel's state as one screen. A loading page covers the first read;
 * then a scrolling column shows the device id, the registration line, an inactive warning, any
 * error, and a label field with its button. Every edit and action goes back to the view model
 * through label, save and load. The screen itself keeps only its scroll position, so all rules
 * about what can be saved live in the view model.
 */
package edu.branevia.gicitc.app.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_save
import edu.branevia.gicitc.app.resources.admin_department_device_title
import edu.branevia.gicitc.app.resources.department_device_id
import edu.branevia.gicitc.app.resources.department_device_inactive
import edu.branevia.gicitc.app.resources.department_device_label
import edu.branevia.gicitc.app.resources.department_device_not_registered
import edu.branevia.gicitc.app.resources.department_device_register
import edu.branevia.gicitc.app.resources.department_device_registered
import edu.branevia.gicitc.app.ui.common.AppScaffold
import edu.branevia.gicitc.app.ui.common.ErrorBanner
import edu.branevia.gicitc.app.ui.common.LoadingPage
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/**
 * Registers this computer as a department device under a label: shows its device id, the current
 * registration (or that there is none) and a label field that registers or renames it.
 */
@Composable
fun DepartmentDeviceScreen(onBack: () -> Unit) {
    // Koin supplies the view model from the surrounding ViewModelStoreOwner, so it and its state
    // outlive recomposition.
    val vm = koinViewModel<DepartmentDeviceViewModel>()
    // collectAsStateWithLifecycle pauses collection while the screen is below STARTED. Reading
    // through the delegate makes each new state recompose.
    val state by vm.state.collectAsStateWithLifecycle()
    AppScaffold(stringResource(Res.string.admin_department_device_title), onBack = onBack) { padding ->
        if (state.loading) {
            // While loading, only the loading page shows. Returning from the scaffold's content
            // skips the form, including any error banner.
            LoadingPage(Modifier.padding(padding))
            return@AppScaffold
        }
        // Copied into a local so the null checks below can smart-cast, which a delegated property
        // does not allow.
        val device = state.device
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The device id is shown whether or not a registration exists, so it can be read off
            // before registering.
            Text(
                stringResource(Res.string.department_device_id, state.deviceId),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A null device reads as not registered; otherwise its label and platform fill the
            // format.
            Text(
                if (device == null) stringResource(Res.string.department_device_not_registered)
                else stringResource(Res.string.department_device_registered, device.label, device.platform),
                style = MaterialTheme.typography.titleMedium,
            )
            // The warning appears only for a registered device whose active flag is false.
            if (device != null && !device.active) {
                Text(stringResource(Res.string.department_device_inactive), color = MaterialTheme.colorScheme.error)
            }
            // Retry reloads the registration; a failed save is retried with the button below.
            state.error?.let { ErrorBanner(it, onRetry = vm::load) }
            // Each keystroke goes to vm.label, and the field shows what the state holds, so the
            // view model owns the text.
            OutlinedTextField(
                value = state.label,
                onValueChange = vm::label,
                label = { Text(stringResource(Res.string.department_device_label)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The view model ignores a blank label or a second save; the button says so up front.
            Button(onClick = vm::save, enabled = state.label.isNotBlank() && !state.saving) {
                // One button both registers and saves; its text depends on whether a registration
                // exists.
                Text(stringResource(if (device == null) Res.string.department_device_register else Res.string.action_save))
            }
        }
    }
}
