/*
 * Drives one event's detail screen. state wraps the repository's flow for this id, and refresh
 * asks the repository to reload it. register and cancel both go through act, which uses the busy
 * flag to drop overlapping calls and sends failures to showError. The outcome of a registration is
 * reported once, through messages.
 */
package edu.branevia.gicitc.app.feature.events

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.ErrorMapper
import edu.branevia.gicitc.app.data.api.EventDetail
import edu.branevia.gicitc.app.data.api.RegistrationStatus
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.EventRepository
import edu.branevia.gicitc.app.resources.Res
import edu.branevia.gicitc.app.resources.event_registered
import edu.branevia.gicitc.app.resources.event_waitlisted
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource

class EventDetailViewModel(
    private val id: Long,
    private val events: EventRepository,
    private val session: SessionManager,
) : CachedScreenViewModel() {

    /**
     * This is read from the session on each access, so it follows sign-in changes.
     */
    val signedIn: Boolean
        get() = session.currentUser != null
    val state: StateFlow<Loadable<EventDetail>> = asLoadable(events.event(id))

    private val _busy = MutableStateFlow(false)
    val busy = _busy

    /**
     * With one extra buffer slot, tryEmit does not suspend. The emit is lost when there are no
     * subscribers, or when the slot is still full because a collector is slow.
     */
    private val _messages = MutableSharedFlow<StringResource>(extraBufferCapacity = 1)
    val messages = _messages

    init {
        refresh()
    }

    fun refresh() = launchRefresh { events.refreshEvent(id) }

    /** Register for this event and report whether the spot was confirmed or waitlisted. */
    fun register() = act {
        val result = events.register(id)
        // A WAITLISTED status maps to event_waitlisted. Every other status maps to
        // event_registered.
        _messages.tryEmit(
            if (result.status == RegistrationStatus.WAITLISTED) Res.string.event_waitlisted
            else Res.string.event_registered,
        )
    }

    /** Cancel the signed-in student's registration for this event. */
    fun cancel() = act { events.cancelRegistration(id) }

    /** Run a one-off action, ignoring calls while one is in flight and showing only its error. */
    private fun act(block: suspend () -> Unit) {
        // The check and the set both happen on the caller's thread before launch. A second call
        // made before the coroutine starts is therefore already rejected.
        if (_busy.value) return
        _busy.value = true
        viewModelScope.launch {
            runSuspendCatching { block() }.onFailure { showError(ErrorMapper.map(it)) }
            // busy is cleared after the block finishes, whether it succeeded or its failure went
            // to showError.
            _busy.value = false
        }
    }
}
