/*
 * Runs a password change through the session manager and publishes each stage as a fresh state:
 * busy while saving, then either done or a mapped error. Sign-out is launched separately and
 * reports nothing back to the state.
 */
package edu.branevia.gicitc.app.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.auth.SessionManager

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Password change, chosen from Settings or forced after sign-in. The screen just shows the result.
 */
class ChangePasswordViewModel(private val session: SessionManager) : ViewModel() {
	private val _state = MutableStateFlow(ChangePasswordState())
	val state: StateFlow<ChangePasswordState> = _state.asStateFlow()

	fun save(current: String, new: String) {
		// Ignores repeat taps while a save is running, so only one change request is in flight.
		if (_state.value.busy) return
		// Replacing the whole state clears any earlier error or done flag.
		_state.value = ChangePasswordState(busy = true)
		viewModelScope.launch {
			// Cancellation is rethrown; only ordinary exceptions become a failure.
			val result = try {
				session.changePassword(current, new)
				Result.success(Unit)
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				Result.failure(e)
			}
			result
				.onSuccess { _state.value = ChangePasswordState(done = true) }
				.onFailure { _state.value = ChangePasswordState(error = ErrorMapper.map(it)) }
		}
	}

	fun signOut() {
		// The state is not updated here.
		viewModelScope.launch { session.signOut() }
	}
}
