/*
 * Keeps the sign-in screen's state in one flow. signIn checks the input, sets busy, calls the
 * session, then rebuilds the state as fresh on success or holding a mapped error on failure. The
 * reset methods change only the error and resetSent fields.
 */
package edu.branevia.gicitc.app.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorContext
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.auth.SessionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the sign-in screen.
 */
class SignInViewModel(private val session: SessionManager) : ViewModel() {
    private val _state = MutableStateFlow(SignInState())
    val state = _state.asStateFlow()

    /** Sign in with the entered credentials. */
    fun signIn(email: String, password: String) {
        // Email is checked with isBlank but password with isEmpty, so an all-space password
        // passes. Failing input starts no request.
        if (email.isBlank() || password.isEmpty()) {
            _state.update { it.copy(missingFields = true, error = null) }
            return
        }
        // Ignores repeat calls while a sign-in is running.
        if (_state.value.busy) return
        // Replacing the whole state also clears missingFields, error and resetSent.
        _state.update { SignInState(busy = true) }
        viewModelScope.launch {
            runSuspendCatching { session.signIn(email, password) }
                .onSuccess { _state.update { SignInState() } }
                .onFailure { err ->
                    _state.update {
                        // A fresh state sets busy back to false.
                        SignInState(
                            error = ErrorMapper.map(err, ErrorContext.SIGN_IN),
                        )
                    }
                }
        }
    }

    /** Request a password-reset message, confirming the send. */
    fun requestReset(email: String) {
        // No busy check here, so every call starts its own request.
        viewModelScope.launch {
            runSuspendCatching { session.requestPasswordReset(email) }
                .onSuccess { _state.update { it.copy(error = null, resetSent = true) } }
                .onFailure { err ->
                    _state.update { it.copy(error = ErrorMapper.map(err)) }
                }
        }
    }

    /** Clear a shown reset confirmation. */
    fun dismissResetMessage() {
        _state.update { it.copy(resetSent = false) }
    }
}
