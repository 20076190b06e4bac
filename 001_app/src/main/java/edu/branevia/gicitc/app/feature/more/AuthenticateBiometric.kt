package edu.branevia.gicitc.app.feature.more

import edu.branevia.gicitc.app.platform.Biometrics

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the biometric prompt; enables biometrics only once the user actually
 * authenticates.
 */
suspend fun CoroutineScope.authenticateBiometric(
    biometrics: Biometrics,
    promptTitle: String,
    promptSubtitle: String,
    cancel: String,
    viewModel: SettingsViewModel,
) {
    // A false result leaves the setting unchanged; this path never turns biometrics off.
    if (biometrics.authenticate(promptTitle, promptSubtitle, cancel)) {
        viewModel.setBiometric(true)
    }
}
