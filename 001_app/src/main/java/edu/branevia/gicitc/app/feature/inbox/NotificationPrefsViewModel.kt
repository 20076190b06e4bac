/*
 * Keeps a screen's notification preference list in step with the inbox repository. load runs once
 * when the object is built and again on demand. On success it replaces the items; on failure it
 * records a mapped error. change edits one category at once, marks saving, sends the whole list
 * and, if that fails, restores the list taken before the edit. Both paths write only through
 * _state, which is exposed read-only as state.
 */
package edu.branevia.gicitc.app.feature.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.NotificationPreference
import edu.branevia.gicitc.app.data.repo.InboxRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationPrefsViewModel(private val inbox: InboxRepository) : ViewModel() {
    private val _state = MutableStateFlow(PreferencesState())
    val state: StateFlow<PreferencesState> = _state.asStateFlow()

    init { load() }

    fun load() { viewModelScope.launch {
        // Cancellation is rethrown so the coroutine can stop; other exceptions become a failure result.
        val result: Result<List<NotificationPreference>> = try {
            Result.success(inbox.preferences())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
        result
            .onSuccess { items -> _state.update { s -> s.copy(items = items, error = null) } }
            .onFailure { t -> _state.update { s -> s.copy(error = ErrorMapper.map(t)) } }
    } }

    fun change(category: String, push: Boolean? = null, email: Boolean? = null) {
        // With no loaded items there is nothing to edit, so the call is dropped.
        val current = _state.value.items ?: return
        val updated = current.map { p ->
            if (p.category == category) p.copy(push = push ?: p.push, email = email ?: p.email) else p
        }
        // The edit is shown before the server answers.
        _state.update { s -> s.copy(items = updated, saving = true) }
        viewModelScope.launch {
            val result: Result<List<NotificationPreference>> = try {
                Result.success(inbox.updatePreferences(updated))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { saved -> _state.update { s -> s.copy(items = saved, error = null, saving = false) } }
                .onFailure { t -> _state.update { s -> s.copy(items = current, error = ErrorMapper.map(t), saving = false) } }
        }
    }
}
