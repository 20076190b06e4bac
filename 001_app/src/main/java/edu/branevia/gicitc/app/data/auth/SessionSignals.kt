package edu.branevia.gicitc.app.data.auth

import edu.branevia.gicitc.app.data.api.UserDto
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Session transitions surfaced to the UI. */
class SessionSignals {
    sealed interface Signal {
        /** Refresh failed permanently; a sign-in is required. */
        data object Expired : Signal

        /** New tokens arrived with the current user. */
        data class UserUpdated(val user: UserDto) : Signal

        /** The user must change their password. */
        data object PasswordChangeRequired : Signal
    }

    /**
     * Sixteen buffered slots with DROP_OLDEST: emitting never suspends, a slow collector loses the
     * oldest signals, and late subscribers get no replay.
     */
    private val _signals = MutableSharedFlow<Signal>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val signals: SharedFlow<Signal> = _signals

    fun emit(signal: Signal) {
        // With DROP_OLDEST, tryEmit never fails.
        _signals.tryEmit(signal)
    }
}
