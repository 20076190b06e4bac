/*
 * Shows one announcement: the repository's flow for this id feeds the announcement state flow the
 * screen reads, while refresh asks the repository to reload it through the base class's
 * launchRefresh.
 */
package edu.branevia.gicitc.app.feature.inbox

import androidx.lifecycle.viewModelScope
import edu.branevia.gicitc.app.data.api.Announcement
import edu.branevia.gicitc.app.data.api.UiError
import edu.branevia.gicitc.app.data.repo.InboxRepository
import edu.branevia.gicitc.app.ui.common.CachedScreenViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Full announcement by id. */
class AnnouncementViewModel(
    private val id: Long,
    private val inbox: InboxRepository,
) : CachedScreenViewModel() {
    private val cached: Flow<Announcement?> = inbox.announcement(id)

    /**
     * Holds null until the cached flow first emits; collection continues for five seconds after
     * the last subscriber leaves.
     */
    val announcement: StateFlow<Announcement?> =
        cached.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** The base screen's error state, exposed for this screen. */
    val failure: StateFlow<UiError?> = error

    init {
        // Runs once per view model, so opening the screen reloads the announcement.
        refresh()
    }

    fun refresh() = launchRefresh { inbox.refreshAnnouncement(id) }
}
