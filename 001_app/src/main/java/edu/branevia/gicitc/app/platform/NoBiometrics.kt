/*
 * Biometrics that is never available and never authenticates anyone.
 */
package edu.branevia.gicitc.app.platform

object NoBiometrics : Biometrics {
    override fun isAvailable() = false
    override suspend fun authenticate(title: String, subtitle: String, cancel: String) = false
}
