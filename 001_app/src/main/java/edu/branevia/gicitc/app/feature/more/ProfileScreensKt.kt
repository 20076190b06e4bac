package edu.branevia.gicitc.app.feature.more

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import edu.branevia.gicitc.app.core.Platform
import edu.branevia.gicitc.app.platform.Biometrics
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.action_cancel
import edu.branevia.gicitc.app.resources.action_sign_out
import edu.branevia.gicitc.app.resources.settings_rate_app_store
import edu.branevia.gicitc.app.resources.settings_rate_play
import edu.branevia.gicitc.app.resources.settings_version
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
private fun SignOutButton(viewModel: ProfileViewModel, confirmSignOut: androidx.compose.runtime.MutableState<Boolean>) {
    TextButton(
        onClick = remember(viewModel) {
            {
                // The confirmation is cleared before signOut runs, so it closes even if signOut
                // throws.
                confirmSignOut.value = false
                viewModel.signOut()
            }
        }
    ) { SmallLabel(stringResource(Res.string.action_sign_out)) }
}

@Composable
private fun CancelSignOutButton(confirmSignOut: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { confirmSignOut.value = false } }
    ) { SmallLabel(stringResource(Res.string.action_cancel)) }
}

// Upper-cased first character of a name part; expects a non-empty string.
private fun String.initialLetter(): String = first().toString().uppercase()

private fun onBiometricToggled(
    scope: kotlinx.coroutines.CoroutineScope,
    viewModel: SettingsViewModel,
    biometrics: Biometrics,
    promptTitle: String,
    promptSubtitle: String,
    cancel: String,
    enable: Boolean
) {
    // Enabling does not set the flag here; runBiometricPrompt runs in a coroutine on scope, so
    // this returns before the prompt ends.
    if (enable) scope.launch {
        runBiometricPrompt(
            biometrics = biometrics,
            viewModel = viewModel,
            promptTitle = promptTitle,
            promptSubtitle = promptSubtitle,
            cancel = cancel
        )
    } else {
        // Disabling needs no biometric re-auth — just clear the flag.
        viewModel.setBiometric(false)
    }
}

@Composable
private fun SettingsVersionText(viewModel: SettingsViewModel) {
    Text(
        stringResource(Res.string.settings_version, viewModel.appVersion)
    )
}

@Composable
private fun RateAppText(viewModel: SettingsViewModel) {
    Text(
        stringResource(
            if (viewModel.platform == Platform.IOS) Res.string.settings_rate_app_store
            else Res.string.settings_rate_play
        )
    )
}
