package edu.branevia.gicitc.app.platform

/**
 * Confirming the user through the computer's own authentication.
 */
interface Biometrics {
    /** Whether this computer has anything to ask. */
    fun isAvailable(): Boolean

    /**
     * Asks, and answers whether the user was confirmed.
     */
    suspend fun authenticate(title: String, subtitle: String, cancel: String): Boolean
}
