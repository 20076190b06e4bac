/*
 * Combines three flows into one frame state: the signed-in user taken from the session, the inbox
 * unread count and the pending absence count. The stateIn seed uses the session's current user, so
 * the tabs are right before any upstream flow emits. The init block fetches notifications once for
 * each newly signed-in user. linkOpened takes a deep link off the bus first and then marks its
 * notification read in the background. runSuspendCatching wraps both background calls, so their
 * failures never reach the screen.
 */
package edu.branevia.gicitc.app.ui.navigation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.auth.SessionState
import edu.branevia.gicitc.app.data.push.DeepLinkBus
import edu.branevia.gicitc.app.data.repo.AbsenceRepository
import edu.branevia.gicitc.app.data.repo.CourseRepository
import edu.branevia.gicitc.app.data.repo.InboxRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the main screen's frame: the tab set follows the signed-in user's role, the badges
 * follow the cached inbox and absence counts, and [deepLinks] hands over links from notifications.
 */
class MainViewModel(
    session: SessionManager,
    @Suppress("unused") private val courses: CourseRepository,
    private val inbox: InboxRepository,
    absences: AbsenceRepository,
    val deepLinks: DeepLinkBus,
) : ViewModel() {

    // Starts from the current user, so the first frame already shows the right tabs.
    val state: StateFlow<MainState> = combine(
        session.state.map { (it as? SessionState.SignedIn)?.user },
        inbox.unreadCount(),
        // A count never fetched shows no badge.
        absences.pendingCount().map { it ?: 0 },
    ) { user, unread, pending -> MainState(user, unread, pending) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MainState(session.currentUser))

    // The unread badge counts cached notifications, so they are fetched once per signed-in user.
    init {
        // Runs for the view model's whole lifetime, whether or not anyone is collecting state.
        viewModelScope.launch {
            // Only SignedIn states get through, keyed by user id. Switching accounts refetches,
            // but signing out and back in as the same user produces no new id, so it does not
            // fetch again.
            session.state.filterIsInstance<SessionState.SignedIn>().distinctUntilChangedBy { it.user.id }
                .collect { runSuspendCatching { inbox.refreshNotifications() } }
        }
    }

    /**
     * The screen took [pending] up: clear it so it is not opened twice, and mark its notification
     * read, as opening it from the inbox would. A failed mark leaves it unread, nothing more.
     */
    fun linkOpened(pending: DeepLinkBus.Pending) {
        // The link is consumed synchronously, before any network call. It is therefore gone from
        // the bus even if the mark-read later fails.
        deepLinks.consumed()
        // A link without a notification id has nothing to mark. The mark runs in viewModelScope,
        // so leaving the screen cancels it.
        pending.notificationId?.let { id -> viewModelScope.launch { runSuspendCatching { inbox.markRead(id) } } }
    }
}
