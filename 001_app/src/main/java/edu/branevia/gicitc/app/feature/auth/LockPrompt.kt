package edu.branevia.gicitc.app.feature.auth

import edu.branevia.gicitc.app.platform.Biometrics

/**
 * Runs the biometric prompt and calls [onUnlocked] when authentication succeeds.
 * A failed or cancelled attempt does nothing.
 */
suspend fun promptBiometrics(
    biometrics: Biometrics,
    title: String,
    subtitle: String,
    cancel: String,
    onUnlocked: () -> Unit,
) {
    // onUnlocked runs in this coroutine, only after authenticate returns true.
    if (biometrics.authenticate(title, subtitle, cancel)) {
        onUnlocked()
    }
}
