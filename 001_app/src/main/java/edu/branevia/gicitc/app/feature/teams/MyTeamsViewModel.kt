/*
 * Exposes the user's team sets as loadable state, and sends or cancels team change requests.
 * Creating the view model starts a refresh, and each action sets busy so only one runs at a time.
 * An action's result goes into notice as a TeamRequestNotice marked sent, cancelled or failed, and
 * the caller clears it with noticeShown. Failures other than network ones also trigger a refresh.
 */
package edu.branevia.gicitc.app.feature.teams

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.MyTeamSet
import edu.branevia.gicitc.app.data.repo.TeamRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** My teams + change requests. */
class MyTeamsViewModel(private val teams: TeamRepository) : CachedScreenViewModel() {

    /**
     * Derived from teams.myTeams(); refresh never sets it directly.
     */
    val state: StateFlow<Loadable<List<MyTeamSet>>> = asLoadable(teams.myTeams())

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _notice = MutableStateFlow<TeamRequestNotice?>(null)
    val notice: StateFlow<TeamRequestNotice?> = _notice.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        launchRefresh { teams.refreshMyTeams() }
    }

    fun requestChange(setId: Long, teamId: Long, message: String, onSent: () -> Unit) {
        // A call made while another action is running returns at once, so its onSent never fires.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            // Cancellation is rethrown; only ordinary exceptions become failures.
            val result = try {
                Result.success(teams.requestChange(setId, teamId, message))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess {
                    _notice.value = TeamRequestNotice(sent = true)
                    // Called only on success, after the notice has been posted.
                    onSent()
                }
                .onFailure { e ->
                    _notice.value = TeamRequestNotice(error = ErrorMapper.map(e))
                    // Network errors skip the reload; any other failure refreshes the list.
                    if (!ErrorMapper.isNetwork(e)) refresh()
                }
            _busy.value = false
        }
    }

    fun cancelRequest(setId: Long) {
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            val result = try {
                Result.success(teams.cancelChange(setId))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            result
                .onSuccess { _notice.value = TeamRequestNotice(cancelled = true) }
                .onFailure { e ->
                    _notice.value = TeamRequestNotice(error = ErrorMapper.map(e))
                    if (!ErrorMapper.isNetwork(e)) refresh()
                }
            _busy.value = false
        }
    }

    /**
     * Resetting to null lets an equal notice posted later count as a new value, since StateFlow
     * skips values equal to the current one.
     */
    fun noticeShown() {
        _notice.value = null
    }
}
