package edu.branevia.gicitc.app.feature.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.InboxRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Drives the overflow hub: who's signed in, inbox badge, request badge. */
class MoreViewModel(
    session: SessionManager,
    inbox: InboxRepository,
    absences: AbsenceRepository,
) : ViewModel() {

    val user: StateFlow<SessionState> = session.state

    val unread: StateFlow<Int> = inbox.unreadCount()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // A null count is shown as 0.
    val pendingRequests: StateFlow<Int> = absences.pendingCount()
        .map { it ?: 0 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
}
