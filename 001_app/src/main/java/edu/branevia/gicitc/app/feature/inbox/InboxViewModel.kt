package edu.branevia.gicitc.app.feature.inbox

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.core.runSuspendCatching
import edu.branevia.gicitc.app.data.api.Announcement
import edu.branevia.gicitc.app.data.api.AppNotification
import edu.branevia.gicitc.app.data.auth.SessionManager
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import edu.branevia.gicitc.app.ui.common.Loadable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Announcements (available to everyone) + notifications (only refreshed for a
 * signed-in user).
 */
class InboxViewModel(
    private val inbox: InboxRepository,
    private val session: SessionManager,
) : CachedScreenViewModel() {
    val announcements: StateFlow<Loadable<List<Announcement>>> = asLoadable(inbox.announcements())
    val notifications: StateFlow<Loadable<List<AppNotification>>> = asLoadable(inbox.notifications())

    /** Unread notification count, 0 until the first value arrives. */
    val unread: StateFlow<Int> =
        inbox.unreadCount().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    private val _moreAnnouncements = MutableStateFlow(false)
    val moreAnnouncements: StateFlow<Boolean> = _moreAnnouncements.asStateFlow()

    private val _moreNotifications = MutableStateFlow(false)
    val moreNotifications: StateFlow<Boolean> = _moreNotifications.asStateFlow()

    /**
     * Last page loaded for each list; page 0 is the one fetched by refresh.
     */
    private var announcementPage = 0
    private var notificationPage = 0

    /**
     * Kept below the flags and page counters that refresh resets, since initializers run in
     * declaration order.
     */
    init {
        refresh()
    }

    val signedIn: Boolean
        get() = session.currentUser != null

    fun refresh() = launchRefresh {
        // Back to page 0 so the next load-more asks for page 1.
        announcementPage = 0
        notificationPage = 0
        _moreAnnouncements.value = inbox.refreshAnnouncements()
        // When signed out, notifications are left as they are and moreNotifications keeps its last
        // value.
        if (!signedIn) return@launchRefresh
        _moreNotifications.value = inbox.refreshNotifications()
    }

    fun loadMoreAnnouncements() = launchRefresh {
        // The page requested is one past the last loaded; the counter moves only once it has
        // loaded, so a failed page is asked for again.
        _moreAnnouncements.value = inbox.loadMoreAnnouncements(announcementPage + 1)
        announcementPage++
    }

    fun loadMoreNotifications() = launchRefresh {
        _moreNotifications.value = inbox.loadMoreNotifications(notificationPage + 1)
        notificationPage++
    }

    /** Tap an unread notification → mark it read; failures are ignored. */
    fun markRead(notification: AppNotification) {
        // An already read notification sends no request.
        if (notification.read) return
        viewModelScope.launch {
            runSuspendCatching { inbox.markRead(notification.id) }
        }
    }

    fun markAllRead() = launchRefresh { inbox.markAllRead() }
}
