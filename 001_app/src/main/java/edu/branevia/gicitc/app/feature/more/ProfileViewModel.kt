/*
 * Forwards profile edits, sign-out and the end of a view-as session to SessionManager, each in a
 * coroutine on viewModelScope. Only save reports its progress, through ui, which moves from busy
 * to either done or a mapped error. user mirrors the session state as it is.
 */
package edu.branevia.gicitc.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Drives the profile sheet: save display names, sign out or end a view-as session. */
class ProfileViewModel(
    private val session: SessionManager,
) : ViewModel() {

    /** Session state for the profile summary sheet. */
    val user: StateFlow<SessionState> = session.state

    private val _ui = MutableStateFlow(ProfileUiState())
    val ui: StateFlow<ProfileUiState> = _ui.asStateFlow()

    fun save(displayName: String, displayNameKm: String) {
        val current = session.currentUser ?: return
        _ui.value = ProfileUiState(true)
        viewModelScope.launch {
            try {
                // Names are trimmed, and blank ones are sent as null, so "  " becomes null and "
                // Sok " becomes "Sok". The locale is carried over unchanged from the current user.
                session.updateProfile(
                    displayName = displayName.trim().ifBlank { null },
                    displayNameKm = displayNameKm.trim().ifBlank { null },
                    preferredLocale = current.preferredLocale,
                )
                _ui.value = ProfileUiState(false, true)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope is not shown as a save error.
                throw e
            } catch (e: Exception) {
                _ui.value = ProfileUiState(false, false, ErrorMapper.map(e))
            }
        }
    }

    fun signOut() {
        viewModelScope.launch { session.signOut() }
    }

    /** Ends the current view-as session. */
    fun endViewAs() {
        viewModelScope.launch { session.endViewAs() }
    }
}
