package edu.branevia.gicitc.app

import edu.branevia.gicitc.app.data.settings.UserPreferences
import edu.branevia.gicitc.app.platform.Biometrics
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App lock. Policy: lock on COLD start (when signed in) if biometric unlock is
 * enabled; lock after being backgrounded longer than [LOCK_AFTER]. Foregrounds inside
 * that window do NOT re-prompt. Disabled or no biometrics available → never locks.
 */
class AppLock(
    private val preferences: UserPreferences,
    private val biometrics: Biometrics,
    private val clock: Clock,
) {
    private val _locked = MutableStateFlow(false)
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    private var backgroundSince: Instant? = null

    private val enabled: Boolean
        get() = preferences.biometricUnlock.value && biometrics.isAvailable()

    /** Call once at startup with whether a session exists. Locks only when signed in. */
    fun onColdStart(signedIn: Boolean) {
        if (signedIn && enabled) _locked.value = true
    }

    fun onBackground() {
        backgroundSince = clock.now()
    }

    fun onForeground() {
        // Without a prior onBackground there is no timeout to measure, so nothing changes.
        val since = backgroundSince ?: return
        // Cleared so a repeated foreground call cannot lock again from the same background mark.
        backgroundSince = null
        // Strictly longer than LOCK_AFTER: a return after exactly 5 minutes stays unlocked.
        // Enablement is read now, so a setting changed while away applies.
        if (enabled && clock.now() - since > LOCK_AFTER) _locked.value = true
    }

    fun unlock() {
        _locked.value = false
    }

    private companion object {
        val LOCK_AFTER = 5.minutes
    }
}
